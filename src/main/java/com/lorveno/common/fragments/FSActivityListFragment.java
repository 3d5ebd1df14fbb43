/*
 * Lists the signed-in user's activity feed in pages of 100 through the paging base class, and
 * opens a blert or a user profile on tap. mActivities backs the adapter: parseResponse appends
 * each page to it and refreshes. The adapter's getView asks for the next page when rows near the
 * end are drawn. The list and scroll position survive recreation through the saved-state bundle,
 * and onStart rebuilds the adapter each time so it always wraps the current list.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Activity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ActivityArray;
import com.lorveno.common.views.FSActivityViewCell;
import com.lorveno.common.web.FSActivityAPIAccess;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSActivityListFragment extends FSPagingListFragment {	
	protected static final int mPageSize = 100;
	
	private ActivityArrayAdapter mAdapter;		// Adapter that interfaces arrays with views
	private ArrayList<FSObject_Activity> mActivities = null;
	/**
	 * Index of the first visible row, saved and restored so the scroll position comes back.
	 */
	private int mLastIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // When there is saved state, the list is left null here and filled in onViewStateRestored.
        if ((savedInstanceState == null) && (mActivities == null)) {
        	mActivities = new ArrayList<FSObject_Activity>();
        }
    }
	
	@Override 
	public void onStart() {
		super.onStart();
		
        // Make sure there is a list to back the adapter
        if (mActivities == null) {
        	// Covers a bundle with no "activities" entry, where the restore step set the list to
        	// null.
        	mActivities = new ArrayList<FSObject_Activity>();
        }
        
        // The adapter wraps mActivities itself, so adding to that list and calling
        // notifyDataSetChanged is enough to show new rows.
        mAdapter = new ActivityArrayAdapter(mActivities);
        setListAdapter(mAdapter);
        
        // Restores the scroll position to mLastIndex, which is 0 on a first start.
        getListView().setSelection(mLastIndex);
    }
	
	@Override 
    public void onViewStateRestored (Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
        if (savedInstanceState != null) {
	        // This runs before onStart, so the adapter built there uses the restored list.
	        mActivities = savedInstanceState.getParcelableArrayList("activities");
        	mLastIndex = savedInstanceState.getInt("list_index");
		}
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Read from the list view at save time, because the view may be gone by the time state is
        // restored.
        mLastIndex = getListView().getFirstVisiblePosition();
        
        savedInstanceState.putParcelableArrayList("activities", mActivities);
        savedInstanceState.putInt("list_index", mLastIndex);
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	ListView listView = getListView();
        
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FSObject_Activity activity = (FSObject_Activity) mAdapter.getItem(position);
                
                // An activity that carries a blert opens that blert's detail. Any other activity
                // is treated as being about a user and opens that user's profile.
                if (activity.getBlert() != null) {
                	FSObject_Blert blert = activity.getBlert();
                	
                	Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
    				intent.putExtra("blert", blert);
    				startActivity(intent);
    				getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
                }
                else {
                	FSObject_User user = activity.getUser();
                	
                	Intent i = FSUserProfile2_1Activity.createUserIntent(
                			new Intent(getActivity(), FSUserProfile2_1Activity.class),
                			user);
                	getActivity().startActivity(i);
                	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
                }
            }
        });
    }

	@Override
	protected String fetchPageOfItems() {
		// Requests page mPageNumber of mPageSize items for the signed-in user, with this fragment
		// as the callback. The string the helper returns is passed back to the base class.
		return FSWebAPIServiceHelper.getInstance().getUserActivities(
				this, FSAuthController.getInstance().getUserId(), null, mPageNumber, mPageSize, false, false);
	}

	@Override
	protected void parseResponse(FSResponse response) {		
		FSResponse_ActivityArray activityArray = (FSResponse_ActivityArray) response;
		// Items from each page are appended; earlier pages are never replaced.
		ArrayList<FSObject_Activity> activities = activityArray.getActivitys();
		
		for (FSObject_Activity activity : activities) {
			mActivities.add(activity);
		}
		mAdapter.notifyDataSetChanged();
		// Each response sets the total to the page it answered, so the total tracks the last page
		// loaded.
		mTotalPages = mPageNumber;
		
		// Update date of last activities fetch
		FSActivityAPIAccess.setLastFetchDate(getActivity());
	}
	
	
	@Override
	protected void clearItems() {
		if (mAdapter != null) {
			// ArrayAdapter.clear empties the list it wraps, which here is mActivities.
			mAdapter.clear();
		}
	}
	
	
	/**
	 * Binds each activity to an activity_cell view, reusing old views, and triggers paging as the
	 * end of the list comes into view.
	 */
	public class ActivityArrayAdapter extends ArrayAdapter<FSObject_Activity> {
        public ActivityArrayAdapter(ArrayList<FSObject_Activity> activities) {
            super(getActivity(), 0, activities);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
	          // If we weren't given a view, inflate one
	          if (convertView == null) {
	              // The view is inflated without a parent. The cast below requires the layout's
	              // root to be an FSActivityViewCell.
	              convertView = getActivity().getLayoutInflater().inflate(R.layout.activity_cell, null);
	          }
	          
	          FSActivityViewCell activityCell = (FSActivityViewCell) convertView;

	          if (activityCell != null) {
	        	  activityCell.setActivity((FSObject_Activity) getItem(position), getActivity());
	          }
	          
	          // Near the end of the list, fetch the next page
	          if (position > getCount() - 4) {
	        	  getNextPageOfItems();
	          }
	          
	          return convertView;
		}
    }
}
