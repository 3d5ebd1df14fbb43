/*
 * Pages through catch blerts by the inherited user, with 1 in the third numeric filter slot and
 * false as the final argument.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertWithIntelByUserFragment extends FSBlertUserSearchFragment {

	@Override
	protected String fetchPageOfItems() {
		String[] users = {String.valueOf(mUser.getId())};
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this, users, null, null, null, "catch", 0.f, 0.f, -1, -1, 1, mPageNumber, mPageSize, mShouldUseCache, false);
	}
}
