/*
 * Fetches each page as a blert search filtered by the current waterbody's id and the "location
 * tip" string, passing the inherited page number, page size and cache flag.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertLocaleLocationTipsFragment extends FSBlertWaterbodyFragment
{
	@Override
	protected String fetchPageOfItems()
	{
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this,
				null,
				new String[] {String.valueOf(mWaterbody.getId())},
				null,
				null,
				"location tip",
				0.0F,
				0.0F,
				-1,
				-1,
				-1,
				mPageNumber,
				mPageSize,
				mShouldUseCache,
				true);
	}

}
