/*
 * Shows the user's conversations as a paged list and opens a private message screen for a tapped
 * one. FSPagingListFragment drives paging: it calls fetchPageOfItems to request a page from the
 * web API, parseResponse to append its conversations and clearItems to empty the adapter. The list
 * lives in mConversations, which is saved and restored together with the first visible row.
 * onStart wraps the list in a new ConversationArrayAdapter on each start and scrolls back to that
 * row. Each cell reports taps back through this fragment as its FSConversationViewCellInterface.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ConversationArray;
import com.lorveno.common.views.FSConversationViewCell;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSConversationListFragment extends FSPagingListFragment implements FSConversationViewCell.FSConversationViewCellInterface {

//Constants
	protected static final int mPageSize = 20;
	
//Adapter
	public class ConversationArrayAdapter extends ArrayAdapter<FSObject_Conversation> {
		public ConversationArrayAdapter(ArrayList<FSObject_Conversation> conversations) {
			super(getActivity(), 0, conversations);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates conversation_cell only when no recycled view is offered; its root must
				// be an FSConversationViewCell for the cast below.
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.conversation_cell, null);
			}
			
			FSConversationViewCell conversationView = (FSConversationViewCell)convertView;
			if(conversationView != null) {
				FSObject_Conversation c = (FSObject_Conversation) getItem(position);
				conversationView.setConversation(c, getActivity(), getDelegate());
			}
			
			
			return convertView;
		}
	}
	
//Member Variables
	private ConversationArrayAdapter mAdapter;
	protected ArrayList<FSObject_Conversation> mConversations = null;
	private int mLastIndex = 0;
	
//Object Lifecycle
	public FSConversationListFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a fresh fragment without a list gets an empty one. After a restore, the list comes
		// from onViewStateRestored, which runs before onStart.
		if(savedInstanceState == null && mConversations == null) {		
			mConversations = new ArrayList<FSObject_Conversation>();
		}		
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if(savedInstanceState != null) {
			// The key "conversations" must match the one written in onSaveInstanceState.
			mConversations = savedInstanceState.getParcelableArrayList("conversations");
			mLastIndex = savedInstanceState.getInt("list_index");		
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Taken at save time, so the restored list opens on the same first row.
		mLastIndex = getListView().getFirstVisiblePosition();
		outState.putParcelableArrayList("conversations", mConversations);
		outState.putInt("list_index", mLastIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if(mConversations == null) {
			mConversations = new ArrayList<FSObject_Conversation>();
		} 
		
		// The adapter is built over mConversations itself, so the adds in parseResponse also grow
		// the list that gets saved.
		mAdapter = new ConversationArrayAdapter(mConversations);
		
		setListAdapter(mAdapter);
		
		getListView().setSelection(mLastIndex);
		// Passes the base class's fetching flag, so a rebuilt list keeps the loading state of a
		// request still in flight.
		setLoading(mIsFetching);
	}

//Methods
	@Override
	protected String fetchPageOfItems() {
		// Requests page mPageNumber, 20 conversations long; both boolean flags are passed as true.
		String id = null;
				
		//Call the web API to fetch a page of conversations
		id = FSWebAPIServiceHelper.getInstance().getConversations(this, mPageNumber, FSConversationListFragment.mPageSize, true, true);
		
		return id;
	}
	
	@Override
	protected void parseResponse(FSResponse response) {
		FSResponse_ConversationArray responseArray = (FSResponse_ConversationArray)response;
		ArrayList<FSObject_Conversation> conversations = responseArray.getConversations();
		
		// Appends in response order after the conversations already shown, so each page extends
		// the list at the bottom.
		for(FSObject_Conversation c:conversations)
		{
			mAdapter.add(c);
		}
		
	}
	
	@Override
	protected void clearItems() {
		if(mAdapter != null) {
			mAdapter.clear();
		}
	}
	
	//Helper methods
	private FSConversationViewCell.FSConversationViewCellInterface getDelegate() {
		// Returns this fragment, which getView hands to every cell as its listener.
		return this;
	}
	
//Listener - call back
	@Override
	public void FSConversationViewCell_userDidSelectConversation(FSObject_Conversation conversation) {
		Intent i = new Intent(getActivity(), FSPrivateMessageActivity.class);
		i = FSPrivateMessageActivity.createConversationIntent(i, conversation);
		// Starts the activity from the fragment, then has the host activity apply the slide-in
		// transition.
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}



}
