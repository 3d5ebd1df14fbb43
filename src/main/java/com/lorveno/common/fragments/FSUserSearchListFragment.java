/*
 * Lets the user search for users by text and shows the results as a paged list whose rows open a
 * profile screen. search stores the query and calls resetItems. fetchPageOfItems requests each
 * page with that query, and parseResponse appends each returned page to the adapter, which shares
 * mUsers. Scrolling near the end asks for the next page, but no page is requested until a query is
 * set. The list and the first visible row are saved and restored across recreation.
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
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSUserSearchListFragment extends FSPagingListSearchFragment {

    protected ArrayList<FSObject_User> mUsers;
    protected UserArrayAdapter mAdapter;
    /**
     * Number of users requested per page in fetchPageOfItems.
     */
    protected static final int mPageSize = 20;

    private int mLastIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start begins with an empty list. On recreation the list stays null until
        // onViewStateRestored fills it, and onStart covers the case where it is still null.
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

                i = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), u);
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);

            }
        });

        // mSearchView comes from the parent fragment. Showing it with a submit button is how a
        // query reaches search here.
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setVisibility(View.VISIBLE);
        
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mUsers == null) {
            mUsers = new ArrayList<FSObject_User>();
        }

        mAdapter = new UserArrayAdapter(mUsers);
        setListAdapter(mAdapter);
        // mLastIndex is the first visible row from saved state, or 0 on a fresh start.
        getListView().setSelection(mLastIndex);

        setLoading(mIsFetching);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelableArrayList("users", mUsers);
        savedInstanceState.putInt("list_index", getListView().getFirstVisiblePosition());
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
    public boolean search(String searchString) {
        // The query is stored first because fetchPageOfItems reads mSearchString for every page
        // request. The method returns true for any query.
        mSearchString = searchString;
        resetItems();
        return true;
    }
    
    @Override
    protected boolean filterItems(String filterString) {
        return false;
    }
    
    // Nothing is fetched until a search has been made
    @Override
    public void getNextPageOfItems() {
        // getView's prefetch calls arrive even before any search has been made. A null query keeps
        // those calls from reaching the parent's paging.
        if (mSearchString != null) {
            super.getNextPageOfItems();
        }
        
    }

    /**
     * Does the actual grunt work of making the call to the WebAPI.
     */
    @Override
    protected String fetchPageOfItems() {
        // Sends the stored query with the parent's current page number and cache flag and a page
        // size of 20. The String the helper returns is passed back unchanged.
        return FSWebAPIServiceHelper.getInstance().getUsersSearch(this, mSearchString, null, null, mPageNumber, mPageSize, mShouldUseCache, true);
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

            /**
             * This loads up the next page before the current page is completed.
             */
            if (position > getCount() - 4) {
                // With 20 users loaded, showing row 17, 18 or 19 asks for the next page. Before a
                // search, the getNextPageOfItems override above drops these calls.
                FSUserSearchListFragment.this.getNextPageOfItems();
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
            mAdapter.add(tagUser);
        }

    }

    @Override
    protected void clearItems() {
        // The adapter exists only after onStart, so a clear before then changes nothing.
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

}
