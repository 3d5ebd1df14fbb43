/*
 * Shows a fixed list of users that can be filtered locally, with no paging and no action on tap.
 * On first creation the list comes from the FS_USERS argument, and on recreation it comes from
 * saved state. onStart wraps the list in an adapter whose cells have the arrow image removed.
 * filterText swaps in a new adapter over either the full list or a name-matched copy, and it
 * leaves mUsers itself unchanged.
 */
package com.lorveno.common.fragments;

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
import java.util.Locale;

public class FSUserGenericListFragment extends ListFragment {

    /**
     * Key for the user list, used both in the fragment arguments and in the saved state.
     */
    public static final String FS_USERS = "users";
    
    protected ArrayList<FSObject_User> mUsers;
    protected UserArrayAdapter mAdapter;
  
    /**
     * Row to scroll to on start. The first filterText call applies it once more and then sets it
     * to -1.
     */
    private int mLastIndex = 0;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only the first creation reads the arguments. A bundle that lacks the key leaves mUsers
        // null, and onStart then replaces it with an empty list.
        if (savedInstanceState == null && mUsers == null) {
            Bundle args = getArguments();
            if (args != null) {
                mUsers = args.getParcelableArrayList(FS_USERS);
            } else {
                mUsers = new ArrayList<FSObject_User>();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = this.getListView();

        // Clicks on a user do nothing in this list
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        if (mUsers == null) {
            mUsers = new ArrayList<FSObject_User>();
        }

        mAdapter = new UserArrayAdapter(mUsers);
        setListAdapter(mAdapter);
        getListView().setSelection(mLastIndex);
    }
    
    
    /**
     * Matching is a case-insensitive substring test on each user's name, with both sides lowered
     * using Locale.US so the result does not depend on the device locale; for example "an" matches
     * "Dana". Null or empty text shows the full list again. The method needs the list view and
     * mUsers in place, so it must be called after onStart.
     */
    public void filterText(String text) {
        
        if (text == null || text.length() == 0) {
            mAdapter = new UserArrayAdapter(mUsers);
        } else {
            
            
            ArrayList<FSObject_User> filteredUsers = new ArrayList<FSObject_User>();
            for(int i = 0; i < mUsers.size(); i++) {
                FSObject_User u = mUsers.get(i);
                
                if (u.getName().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
                    filteredUsers.add(u);
                }
            }
            
            mAdapter = new UserArrayAdapter(filteredUsers);
            
            
            
        }
     
        setListAdapter(mAdapter);
        // Only the first filter after a start jumps to the saved row. Setting it to -1 marks it as
        // used, so later filters do not apply it again.
        if (mLastIndex >= 0) {
            getListView().setSelection(mLastIndex);
            mLastIndex = -1;
        }
    }
    

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreate and before onStart, so a restored list replaces whatever
            // came from the arguments.
            mUsers = savedInstanceState.getParcelableArrayList(FS_USERS);
            mLastIndex = savedInstanceState.getInt("list_index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelableArrayList(FS_USERS, mUsers);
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
            // If we weren't given a view, inflate one without the arrow

            if (convertView == null) {
                
                // The arrow is removed only when a cell is first inflated. Recycled cells arrive
                // without it already.
                FSUserViewCell cell = (FSUserViewCell)getActivity().getLayoutInflater().inflate(R.layout.user_cell, null);
                View arrow = cell.findViewById(R.id.user_sub_img_user_arrow);
                cell.removeView(arrow);
                
                convertView = cell;
            }

            // Configure the view for this user
            FSUserViewCell viewToReturn = (FSUserViewCell) convertView;

            // Unlike the paged user lists, this getView only binds the user and never asks for
            // another page.
            FSObject_User u = getItem(position);
            viewToReturn.setUser(u, getActivity());

            return convertView;
        }
    }

}
