/*
 * Searches catch blerts at one waterbody. The waterbody comes from the BLERT_WATERBODY argument on
 * a fresh start, or from saved state after recreation, and onSaveInstanceState stores it again.
 * Subclasses reuse mWaterbody and override only the request.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertWaterbodyFragment extends FSBlertMainFragment {
	public static final String BLERT_WATERBODY = "waterbody";
	protected FSObject_Waterbody mWaterbody;

	////////////////////////////////////////////////
	// Fragment method overrides 
	////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mWaterbody = (FSObject_Waterbody) savedInstanceState.getParcelable(BLERT_WATERBODY);
        }
        else {
            // A fresh start needs arguments that hold the waterbody, because every page fetch
            // reads mWaterbody.
            mWaterbody = (FSObject_Waterbody) getArguments().getParcelable(BLERT_WATERBODY);
        }
    }

	@Override
	protected String fetchPageOfItems() {
		String[] locales = {String.valueOf(mWaterbody.getId())};
		// The waterbody id goes in the location slot, with -1 for each numeric filter.
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this, null, locales, null, null, "catch", 0.f, 0.f, -1, -1, -1, mPageNumber, mPageSize, mShouldUseCache,  false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BLERT_WATERBODY, mWaterbody); 

	}
}
