/*
 * Lists recent blerts for the inherited waterbody, requesting each page by waterbody id, page
 * number and page size.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertRecentAtLocaleFragment extends FSBlertWaterbodyFragment {

	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getLocaleRecentBlerts(this, mWaterbody.getId(), mPageNumber, mPageSize, mShouldUseCache, false);

	}

}
