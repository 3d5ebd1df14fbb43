/*
 * Shows a paged list of users whose rows open that user's profile screen when tapped. onStart
 * builds an adapter over mUsers, so later edits through the adapter change that same list, and
 * parseResponse appends each page through it. The list and the first visible row are saved with
 * the instance state. onViewStateRestored runs after onCreate and before onStart, so the restored
 * list is the one the new adapter wraps.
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
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_UserArray;
import com.lorveno.common.views.FSUserViewCell;

import java.util.ArrayList;

public abstract class FSUserBaseListFragment extends FSPagingListFragment {

    /**
     * Backing list handed to the adapter. ArrayAdapter's add and clear change this same list, and
     * this list is what gets saved.
     */
    protected ArrayList<FSObject_User> mUsers;
    protected UserArrayAdapter mAdapter;
    protected static final int mPageSize = 20;

    /**
     * Row to scroll to in onStart. It starts at 0 and is set from the saved first visible
     * position.
     */
    private int mLastIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A fresh start begins with an empty list. On recreation the list stays null here until
        // onViewStateRestored fills it.
        if (savedInstanceState == null) {
            mUsers = new ArrayList<FSObject_User>();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = this.getListView();

        /**
         * Opens the profile of the clicked user.
         */
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FSObject_User u = mAdapter.getItem(position);
                Intent i = null;

                // The profile activity's helper packs the chosen user into the intent. The
                // transition slides the new screen in from the right and the old one out to the
                // left.
                i = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), u);
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // getParcelableArrayList returns null when the key is missing, so a restore without a
        // saved list still ends up with an empty list here.
        if (mUsers == null) {
            mUsers = new ArrayList<FSObject_User>();
        }

        // Each start builds a new adapter over the current mUsers, so users loaded earlier are
        // still shown after the fragment comes back to the foreground.
        mAdapter = new UserArrayAdapter(mUsers);
        setListAdapter(mAdapter);
        getListView().setSelection(mLastIndex);

        // Re-applies the loading state from mIsFetching to the list that has just been set up.
        setLoading(mIsFetching);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mUsers = savedInstanceState.getParcelableArrayList("users");
            mLastIndex = savedInstanceState.getInt("list_index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelableArrayList("users", mUsers);
        // Saves the live first visible row rather than mLastIndex, so the scroll position at save
        // time is what onStart restores.
        savedInstanceState.putInt("list_index", getListView().getFirstVisiblePosition());
    }

    /**
     * Custom Array Item Adapter for presenting FSObject_User Items
     */
    public class UserArrayAdapter extends ArrayAdapter<FSObject_User> {
        public UserArrayAdapter(ArrayList<FSObject_User> users) {
            super(getActivity(), 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.user_cell, null);
            }

            // Configure the view for this user
            FSUserViewCell viewToReturn = (FSUserViewCell) convertView;

            if (viewToReturn != null) {
                FSObject_User u = getItem(position);
                viewToReturn.setUser(u, getActivity());

            }

            /** This loads up the next page before the current page is completed. */
            if (position > getCount() - 4) {
                // Prefetch threshold: with 20 rows, getCount() - 4 is 16, so showing rows 17, 18
                // or 19 asks for the next page. With fewer than 4 rows, every row triggers it. The
                // call is made on each such bind, so getNextPageOfItems has to cope with repeat
                // calls.
                FSUserBaseListFragment.this.getNextPageOfItems();
            }

            return convertView;
        }
    }

    /**
     * Parses through an FSResponse and adds the users it contains to the
     * adapter.
     * 
     * @param response
     */
    @Override
    protected void parseResponse(FSResponse response) {

        // Responses reaching here must be user arrays; any other FSResponse type throws
        // ClassCastException.
        FSResponse_UserArray useResponse = (FSResponse_UserArray) response;
        ArrayList<FSObject_User> users = useResponse.getUsers();
        for (FSObject_User tagUser : users) {
            // Adding through the adapter appends to mUsers and, by ArrayAdapter's default, tells
            // the list to redraw.
            mAdapter.add(tagUser);
        }

    }

    @Override
    protected void clearItems() {
        // The adapter is only created in onStart, so a clear before then changes nothing.
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

}
