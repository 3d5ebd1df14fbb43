/*
 * Shows a list of channels and reports taps to a delegate. The channel list and the selected
 * channel come from the arguments on first creation and from saved state after a restore. onStart
 * builds a fresh ChannelArrayAdapter over that list each time and marks the row whose channel name
 * matches the selected channel's name. A row tap passes the adapter's item at that position to the
 * delegate, which onAttach takes from the hosting activity. The scroll position is stored on stop
 * and reapplied on the next start.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Channel;
import com.lorveno.common.views.FSChannelViewCell;

import java.util.ArrayList;

public class FSChannelListFragment extends ListFragment {
	
	public static final String SELECTED_CHANNEL_PARAM = "selected_channel";
	public static final String CHANNELS_PARAM = "channels";
	protected FSObject_Channel mSelectedChannel = null;
	
//Adapter
	public class ChannelArrayAdapter extends ArrayAdapter<FSObject_Channel> {
		/**
		 * Name of the selected channel; null marks no row as selected.
		 */
		private String mSelectedChannelToken = null;
		public ChannelArrayAdapter(ArrayList<FSObject_Channel> channels) {
			super(getActivity(), 0, channels);
		}
		
		void setSelectedChannelToken(String selectedChannelToken ) {
			mSelectedChannelToken = selectedChannelToken;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates channel_cell only when the list offers no recycled view; the cast below
			// needs that layout's root to be an FSChannelViewCell.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.channel_cell, null);
			}
			FSChannelViewCell channelView = (FSChannelViewCell)convertView;
			
			//Configure the channel into the cell
			FSObject_Channel c = (FSObject_Channel) getItem(position);
			// The highlight test compares names, so a cell is marked even when its channel is a
			// different object with the same name as the selected one.
			channelView.setChannel(c, mSelectedChannelToken != null && mSelectedChannelToken.equals(c.getName()));
			
			return convertView;
		}
	}

	private ChannelArrayAdapter mAdapter;
	private ArrayList<FSObject_Channel> mChannels;
	/**
	 * Row index handed to setSelection in onStart; it starts at 0, so the first start shows the
	 * top of the list.
	 */
	private int mLastIndex;
	
	public FSChannelListFragment() {
		mLastIndex = 0;
	}
	
	public interface FSChannelListFragmentDelegate {
		public void FSChannelListFragment_userSelectedChannel(FSObject_Channel c);
	}
	
	private FSChannelListFragmentDelegate mDelegate;
	public void setDelegate(FSChannelListFragmentDelegate delegate) {
		mDelegate = delegate;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The hosting activity must implement FSChannelListFragmentDelegate or this cast throws
		// ClassCastException; it also replaces any delegate set earlier through setDelegate.
		mDelegate = (FSChannelListFragmentDelegate) getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read only on first creation. After a restore, the values come from
		// onViewStateRestored, which runs before onStart builds the adapter.
		if(savedInstanceState == null) {		
			Bundle b = getArguments();
			if (b != null) {
				mSelectedChannel = b.getParcelable(SELECTED_CHANNEL_PARAM);
				mChannels = b.getParcelableArrayList(CHANNELS_PARAM);
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				FSObject_Channel c = (FSObject_Channel)mAdapter.getItem(position);
				if(mDelegate != null) {
					mDelegate.FSChannelListFragment_userSelectedChannel(c);
				}
				
			}
		});
		
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Replaces the argument values with the saved list, selection and row index; a missing key
		// gives null or 0.
		if(savedInstanceState != null) {
			mChannels = savedInstanceState.getParcelableArrayList(CHANNELS_PARAM);
			mSelectedChannel = savedInstanceState.getParcelable(SELECTED_CHANNEL_PARAM);
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList(CHANNELS_PARAM, mChannels);
		outState.putParcelable(SELECTED_CHANNEL_PARAM, mSelectedChannel);
		outState.putInt("list_index", mLastIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// With no arguments the list starts empty rather than null, because the adapter is built
		// directly over this list.
		if(mChannels == null) {
			mChannels= new ArrayList<FSObject_Channel>();
		} 
		
		mAdapter = new ChannelArrayAdapter(mChannels);
		setListAdapter(mAdapter);
		
		String token = null;
		if(mSelectedChannel != null) {
			token = mSelectedChannel.getName();
		}
		// The token is set after the adapter exists, and notifyDataSetChanged follows so that
		// visible rows redraw with the new highlight.
		mAdapter.setSelectedChannelToken(token);
		mAdapter.notifyDataSetChanged();
		
		getListView().setSelection(mLastIndex);
	}

	public void onStop() {
		super.onStop();
		mLastIndex = getListView().getLastVisiblePosition();
	}


}
