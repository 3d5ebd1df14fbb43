/*
 * Lists the followers of one locale; FSUserBaseListFragment handles paging and row display. The
 * locale is taken from the arguments on first creation and from saved state after a restore, both
 * under LOCALE_PARAM. Its id is sent with each page request.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSLocaleFollowersListFragment extends FSUserBaseListFragment {

	protected static final int mPageSize = 20;
	public static final String LOCALE_PARAM = "locale"; 
	protected FSObject_Waterbody mLocale;

	public FSLocaleFollowersListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is checked before the arguments, so a restored fragment keeps the locale it
		// was showing.
		if(savedInstanceState != null) {
			mLocale = (FSObject_Waterbody)savedInstanceState.getParcelable(LOCALE_PARAM);
		} else {
			Bundle b = getArguments();
			if(b != null) {
				mLocale = (FSObject_Waterbody)b.getParcelable(LOCALE_PARAM);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(LOCALE_PARAM, mLocale);
	}

	//Helper methods
	@Override
	protected String fetchPageOfItems() {
		// Asks for 20 users per page for this locale, using the base class's page number and cache
		// flag.
		String id = FSWebAPIServiceHelper.getInstance().getLocaleFollowers(this, mLocale.getId(), mPageNumber, FSFollowersListFragment.mPageSize, mShouldUseCache, false);
		return id;
	}

}
