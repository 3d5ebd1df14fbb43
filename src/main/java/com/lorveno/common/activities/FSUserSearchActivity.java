/*
 * Shows a user search list in a single fragment. The fragment is added under a fixed tag on first
 * launch and looked up again by that tag after recreation. The current search string starts empty
 * and is carried across recreation in the saved state Bundle.
 */
package com.lorveno.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSUserSearchListFragment;

public class FSUserSearchActivity extends FSBaseHomeFragmentActivity {
    private static final String USER_FRAGMENT = "fragmentTag";

	/**
	 * Kept so the activity can reach the list fragment whether it was just created or restored.
	 */
	protected FSUserSearchListFragment mCurrentFragment;
    protected String mSearchString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        if (savedInstanceState != null) {
            mCurrentFragment = (FSUserSearchListFragment)getSupportFragmentManager().findFragmentByTag(USER_FRAGMENT);
            mSearchString = savedInstanceState.getString("searchString");
        } else {
            // A fresh launch starts with an empty search rather than null.
            mSearchString = "";
            mCurrentFragment = new FSUserSearchListFragment();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.activity_user_frag_container, mCurrentFragment, USER_FRAGMENT);

            ft.commit();
        }
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("isStored", true);
        // Stored under the key that the savedInstanceState branch of onCreate reads back.
        savedInstanceState.putString("searchString", mSearchString);
    }
}
