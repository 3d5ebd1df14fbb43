/*
 * Shows a user list supplied from outside and reports taps to the hosting activity instead of
 * opening a screen. The host must implement FSUserListFragmentInterface; onAttach stores it as the
 * delegate, and the delegate receives the tapped user. setUsers can be called before or after
 * onStart. Before onStart the list is only stored and onStart wraps it; after onStart a new
 * adapter is set at once. The list is saved and restored across recreation.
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
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSUserViewCell;

import java.util.ArrayList;

public class FSUserListFragment extends ListFragment {

    /**
     * Callback the host activity implements to learn which user was tapped.
     */
    public interface FSUserListFragmentInterface {
        public void FSUserListFragment_userDidSelectUser(FSObject_User u);
    }
    
    protected UserArrayAdapter mAdapter;
    private ArrayList<FSObject_User> mUsers = null;
    private FSUserListFragmentInterface mDelegate = null; 
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = this.getListView();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FSObject_User u = mAdapter.getItem(position);
               
                // Taps are dropped quietly when no delegate is set.
                if (mDelegate != null) {
                    mDelegate.FSUserListFragment_userDidSelectUser(u);
                }
                
            }
        });

    }
    
    /**
     * Sets the users to show. If the list has already been started, the
     * adapter is replaced.
     * @param users
     */
    public void setUsers(ArrayList<FSObject_User> users) {
        mUsers = users;
        
        if (mAdapter != null) {
            // mAdapter is non-null only after onStart, which is how this method tells a started
            // list from one not yet shown.
            mAdapter = new UserArrayAdapter(mUsers);
            setListAdapter(mAdapter);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, this cast throws ClassCastException when
        // the fragment attaches.
        mDelegate = (FSUserListFragmentInterface) getActivity(); 
    }
    
    /**
     * Called after onCreate to restore state...
     * 
     * @param savedInstanceState
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs before onStart, so a restored list replaces one passed to setUsers before
            // this point.
            mUsers = savedInstanceState.getParcelableArrayList("users");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("users", mUsers);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Covers a fragment started with neither setUsers nor saved state; it shows an empty list.
        if (mUsers == null) {
            mUsers = new ArrayList<FSObject_User>();
        }
        
        mAdapter = new UserArrayAdapter(mUsers);
        setListAdapter(mAdapter);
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
                // The arrow is removed on every bind, because recycled cells pass through here
                // too.
                viewToReturn.removeArrow();

            }

            return convertView;
        }
    }

}
