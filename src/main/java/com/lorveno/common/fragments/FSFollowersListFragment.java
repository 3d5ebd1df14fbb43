/*
 * Lists the followers of one user; FSUserBaseListFragment handles paging and row display. The user
 * arrives under USER_PARAM in the arguments, is saved under the same key, and supplies the id sent
 * with each page request.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSFollowersListFragment extends FSUserBaseListFragment {

	protected static final int mPageSize = 20;
	public static final String USER_PARAM = "user"; 
	/**
	 * Protected so that subclasses reuse the same user loading and saving.
	 */
	protected FSObject_User mUser;

	public FSFollowersListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is checked before the arguments, so a restored fragment keeps the user it
		// was showing.
		if(savedInstanceState != null) {
			mUser = (FSObject_User)savedInstanceState.getParcelable(USER_PARAM);
		} else {
			Bundle b = getArguments();
			if(b != null) {
				mUser = (FSObject_User)b.getParcelable(USER_PARAM);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(USER_PARAM, mUser);
	}

	//Helper methods
	@Override
	protected String fetchPageOfItems() {
		String id = FSWebAPIServiceHelper.getInstance().getUserFollowers(this, mUser.getId(), mPageNumber, FSFollowersListFragment.mPageSize, mShouldUseCache, false);
		return id;
	}

}
