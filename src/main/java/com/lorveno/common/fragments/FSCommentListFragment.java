/*
 * Shows the comments of one blert, oldest at the top, and pages in older comments from the web API
 * as the reader scrolls up. The blert and an optional preview list arrive as arguments.
 * FSPagingListFragment drives paging: it calls fetchPageOfItems to request a page, parseResponse
 * to merge it and clearItems to reset. Each start refilters the list through FSObjectManager and
 * rebuilds the adapter. Tapping a comment or a name opens a user profile, and a delete request is
 * tracked by its fetch id until dataReceived sees the answer.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_CommentArray;
import com.lorveno.common.views.FSCommentViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

public class FSCommentListFragment extends FSPagingListFragment 
	implements FSCommentViewCell.FSCommentViewCellInterface {
	
//Constants
	public static final String BLERT_PARAM = "blert";
	public static final String COMMENTS_PARAM = "comments";
	/**
	 * Number of comments asked for in each page request.
	 */
	protected static final int mPageSize = 20;
	
//Adapter
	public class CommentArrayAdapter extends ArrayAdapter<FSObject_Comment> {
		public CommentArrayAdapter(ArrayList<FSObject_Comment> comments) {
			super(getActivity(), 0, comments);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.comment_cell, null);
			}
			
			FSCommentViewCell commentView = (FSCommentViewCell)convertView;
			if(commentView != null) {
				FSObject_Comment c = (FSObject_Comment) getItem(position);
				setCommentInCell(commentView, c);
				commentView.setIsDeleteable(true);
			}
			
			//If we reached the top, fill it up with older comments
			if (position < 3) {
				getNextPageOfItems();
			}
			
			return convertView;
		}
	}
	
//Member Variables
	private CommentArrayAdapter mAdapter;
	private FSObject_Blert mBlert;
	private int mLastIndex;
	/**
	 * Request id of the pending delete, or null when none is pending; dataReceived compares each
	 * incoming id against it.
	 */
	private String mCommentDeleteFetchId;
	/**
	 * Comment whose delete is pending, kept so its id is at hand when the success answer arrives.
	 */
	private FSObject_Comment mDeletedComment;
	protected ArrayList<FSObject_Comment> mComments;
	
//Object Lifecycle
	public FSCommentListFragment() {
		super();
		mLastIndex = 0;
		mCommentDeleteFetchId = null;
		mDeletedComment = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {		
			Bundle b = getArguments();
			// Arguments are required here: without them b is null and this line throws a
			// NullPointerException.
			mBlert = (FSObject_Blert)b.getParcelable(BLERT_PARAM);
			mComments = b.getParcelableArrayList(COMMENTS_PARAM);
			
			if(mComments == null) {
				mComments = new ArrayList<FSObject_Comment>();
			}
			// Starts the saved row at the preview size. For example, 4 preview comments give index
			// 4, one past the last row, at the newest end of the list.
			mLastIndex = mComments.size();
			// The given comments (a preview) show until the first page replaces them, as on a refresh.
			mWasRefresh = mComments.size() > 0;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView lv = getListView();
		// Horizontal padding of 30 raw pixels on each side, not scaled for screen density.
		lv.setPadding(30, 0, 30, 0);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if(savedInstanceState != null) {
			mComments = savedInstanceState.getParcelableArrayList(COMMENTS_PARAM);
			mBlert = (FSObject_Blert)savedInstanceState.getParcelable(BLERT_PARAM);
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Records the first visible row at save time, so a restore returns to the same place.
		mLastIndex = getListView().getFirstVisiblePosition();
		outState.putParcelableArrayList(COMMENTS_PARAM, mComments);
		outState.putParcelable(BLERT_PARAM, mBlert);
		outState.putInt("list_index", mLastIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		refreshTheCommentsList();
		
	}

	public void onStop() {
		super.onStop();
		mLastIndex = getListView().getFirstVisiblePosition();
	}
	
//Methods
	private void refreshTheCommentsList() {
		if(mComments == null) {
			mComments = new ArrayList<FSObject_Comment>();
		} 
		
		// Runs on every start and after each delete, so comments deleted since the list was built
		// are dropped before display.
		mComments = FSObjectManager.getInstance().filterDeletedComments(mComments);
		mAdapter = new CommentArrayAdapter(mComments);
		setListAdapter(mAdapter);
		
		getListView().setSelection(mLastIndex);
		// Passes the base class's fetching flag, so a rebuilt list shows the same loading state as
		// a request still in flight.
		setLoading(mIsFetching);
	}

	public ArrayList<FSObject_Comment> getComments() {
		return mComments;
	}
	
	@Override
	protected String fetchPageOfItems() {
		// Requests page mPageNumber, mPageSize comments long, for this blert; mShouldUseCache
		// comes from the base class.
		String id = null;
				
		//Call the web API to fetch the comments of the blert, page after page
		id = FSWebAPIServiceHelper.getInstance().getBlertComments(this, mBlert.getId(), mPageNumber, FSCommentListFragment.mPageSize, mShouldUseCache, true);
		
		return id;
	}
	
	@Override
	protected void parseResponse(FSResponse response) {
		FSResponse_CommentArray responseArray = (FSResponse_CommentArray)response;
		ArrayList<FSObject_Comment> comments = responseArray.getComments();
		// Drops comments already deleted locally, so a page can add fewer rows than mPageSize.
		comments = FSObjectManager.getInstance().filterDeletedComments(comments);
		
		// The response is newest first and each page is older than the comments shown, so each
		// comment goes on top; the list reads oldest to newest.
		for(int i = 0; i < comments.size(); i++)
		{
			FSObject_Comment c = comments.get(i);
			// Traced: a page [C, B, A] inserts C at 0, then B at 0, then A at 0. That leaves A, B,
			// C above the rows already shown.
			mAdapter.insert(c, 0);
		}
		// Scrolls to the index equal to the page size, e.g. 20 new comments select row 20, the row
		// the reader was on.
		mLastIndex = comments.size();
		if(getListView() != null) {
			getListView().setSelection(mLastIndex);
		}
	}
	
	@Override
	protected void clearItems() {
		// The adapter is null before the first onStart, when there is nothing to clear.
		if(mAdapter != null) {
			mAdapter.clear();
		}
	}
	
	private void setCommentInCell(FSCommentViewCell commentView, FSObject_Comment comment) {
		commentView.setComment(comment, getActivity(), this);
	}

//Listener - Call backs
	@Override
	public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment) {
		Intent i = new Intent(getActivity(), FSUserProfile2_1Activity.class);
		i = FSUserProfile2_1Activity.createUserIntent(i, comment.getUser());
		getActivity().startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}
	
	@Override
	public void FSCommentViewCell_userDidSelectDeleteComment(FSObject_Comment comment) {
		mDeletedComment = comment;
		// Keeps the comment and the request id so dataReceived can apply the delete once the
		// server confirms; the list does not change until then. A second delete before the first
		// answer replaces both, so the first answer is then ignored.
		mCommentDeleteFetchId = FSWebAPIServiceHelper.getInstance().deleteBlertComment(this, mBlert.getId(), comment.getId(), false);
		Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.deleting_comment), Toast.LENGTH_SHORT);				
		toast.show();
	}

	@Override
	public void FSCommentViewCell_userDidSelectUsername(String username) {
		if(username != null) {
			FSObject_User user = null;
			// Stops at the first comment whose author has the tapped name, so the full user object
			// comes from loaded data where possible.
			for(int index = 0; user == null && index < mComments.size(); index++) 
			{
				FSObject_Comment c = mComments.get(index);
				if(username.equals(c.getUser().getName())) {
					user = c.getUser();
				}
			}
			
			//Check if the user is the same as the blert user
			if(user == null) {
				// Falls back to the blert's own author when no loaded comment matches.
				if(username.equals(mBlert.getUser().getName())) {
					user = mBlert.getUser();
				}
			}
			
			if(user != null) {
				Intent i = new Intent(getActivity(), FSUserProfile2_1Activity.class);
				i = FSUserProfile2_1Activity.createUserIntent(i, user);
				getActivity().startActivity(i);
				getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			} else {
				// With no matching user object, the profile is opened by name alone.
				Intent i = new Intent(getActivity(), FSUserProfile2_1Activity.class);
				i = FSUserProfile2_1Activity.createUserNameIntent(i, username);
				getActivity().startActivity(i);
				getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
		}
	}	
	

	
//Listener Callbacks
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Runs the base class's handling first, so page responses are parsed before this checks
		// for the delete answer.
		super.dataReceived(id, resultCode, responseType, response);
		
		if(mCommentDeleteFetchId != null && mCommentDeleteFetchId.equals(id)) {
			if(resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSObjectManager.getInstance().deleteComment(mDeletedComment.getId());
				// The blert's own count, as not every comment may be loaded.
				mBlert.setCommentCount(mBlert.getCommentCount()-1);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
				// Keeps the reader's row across the adapter rebuild in refreshTheCommentsList.
				mLastIndex = getListView().getFirstVisiblePosition();
				refreshTheCommentsList();
			}
			// Cleared on failure as well, so a failed delete leaves the list unchanged and allows
			// another attempt.
			mCommentDeleteFetchId = null;
			mDeletedComment = null;
		}	

	}

}
