/*
 * Pages through location tip blerts by the inherited user, passing true as the last argument, as
 * the plain user search does, and -1 for the numeric filters.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertUserLocationTipsFragment extends FSBlertUserSearchFragment {

	@Override
	protected String fetchPageOfItems() {
		String[] users = {String.valueOf(mUser.getId())};
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this, users, null, null, null, "location tip", 0.f, 0.f, -1, -1, -1, mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
