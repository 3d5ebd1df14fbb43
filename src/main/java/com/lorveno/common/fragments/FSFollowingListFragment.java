/*
 * Lists the users a given user follows. It reuses the user loading and saving of
 * FSFollowersListFragment and changes only the web API call made for each page.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSFollowingListFragment extends FSFollowersListFragment {
	
	public FSFollowingListFragment() {
	}
	
	//Helper methods
	@Override
	protected String fetchPageOfItems() {
		String id = FSWebAPIServiceHelper.getInstance().getUserFollowings(this, mUser.getId(), mPageNumber, FSFollowersListFragment.mPageSize, mShouldUseCache, false);
		return id;
	}
}
