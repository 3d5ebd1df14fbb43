/*
 * Searches blerts by one user. The user comes from the BLERT_USER argument on a fresh start, or
 * from saved state after recreation, and onSaveInstanceState stores it again. Subclasses reuse
 * mUser and override only the search.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertUserSearchFragment extends FSBlertMainFragment {
	public static final String BLERT_USER = "user";
	protected FSObject_User mUser;

	////////////////////////////////////////////////
	// Fragment method overrides 
	////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mUser = (FSObject_User) savedInstanceState.getParcelable(BLERT_USER);
        }
        else {
            // A fresh start needs arguments that hold the user, because every page fetch reads
            // mUser.
            mUser = (FSObject_User) getArguments().getParcelable(BLERT_USER);
        }
    }

	@Override
	protected String fetchPageOfItems() {
		String[] users = {String.valueOf(mUser.getId())};
		// No type filter, -1 for each numeric filter and true as the final argument; the
		// subclasses change these.
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this, users, null, null, null, null, 0.f, 0.f, -1, -1, -1, mPageNumber, mPageSize, mShouldUseCache, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BLERT_USER, mUser); 

	}
}
