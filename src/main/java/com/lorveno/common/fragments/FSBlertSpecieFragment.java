/*
 * Shows catch blerts for one species. The species comes from the BLERT_SPECIE argument on a fresh
 * start, or from saved state after recreation, and onSaveInstanceState stores it again. Each page
 * request searches by that species' id.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertSpecieFragment extends FSBlertMainFragment {
	public static final String BLERT_SPECIE = "specie";
	protected FSObject_Specie mSpecie;

	////////////////////////////////////////////////
	// Fragment method overrides 
	////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mSpecie = (FSObject_Specie) savedInstanceState.getParcelable(BLERT_SPECIE);
        }
        else {
            // A fresh start needs arguments that hold the species, because every page fetch reads
            // mSpecie.
            mSpecie = (FSObject_Specie) getArguments().getParcelable(BLERT_SPECIE);
        }
    }

	@Override
	protected String fetchPageOfItems() {
		// The species id goes in the species slot of the search; the location and user slots stay
		// null.
		String[] species = { String.valueOf(mSpecie.getId()) };
		return FSWebAPIServiceHelper.getInstance().getBlertsSearch(this, null, null, species, null, "catch", 0.f, 0.f, -1, -1, -1, mPageNumber, mPageSize, mShouldUseCache,  false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BLERT_SPECIE, mSpecie); 
	}


}
