package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertFeedsFragment extends FSBlertUserSearchFragment
{
    // Web API Stuff //
	// This method will invoke an async webapi request
	@Override
    protected String fetchPageOfItems()
    {
	    // Pages hold 12 blerts. mUser comes from FSBlertUserSearchFragment.
	    return FSWebAPIServiceHelper.getInstance().getBlertsUserFeed(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache,true);
    }
}
