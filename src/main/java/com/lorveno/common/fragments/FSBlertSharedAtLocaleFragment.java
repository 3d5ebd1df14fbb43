/*
 * Pages through catch blerts at the inherited waterbody; it differs from the waterbody fragment's
 * search only in passing 1 where that fragment passes -1.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertSharedAtLocaleFragment extends FSBlertWaterbodyFragment {

	@Override
	protected String fetchPageOfItems() {
		String[] locales = {String.valueOf(mWaterbody.getId())};
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this, null, locales, null, null, "catch", 0.f, 0.f, 1, -1, -1, mPageNumber, mPageSize, mShouldUseCache, false);

	}
}
