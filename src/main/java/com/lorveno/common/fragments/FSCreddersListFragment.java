/*
 * Lists the users who gave cred to one blert; FSUserBaseListFragment handles paging and the user
 * rows. The blert comes from the arguments on first creation and from saved state after a restore.
 * Every response also writes the base class's item total back into the blert through
 * FSObjectManager.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.Date;

public class FSCreddersListFragment extends FSUserBaseListFragment {

	protected FSObject_Blert mBlert;
	public static final String BLERT_PARAM = "blert";
	protected static final int mPageSize = 20;

	public FSCreddersListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is checked before the arguments; with neither, mBlert stays null.
		if(savedInstanceState != null) {
			mBlert = (FSObject_Blert)savedInstanceState.getParcelable(BLERT_PARAM);
		} else {
			Bundle b = getArguments();
			if(b != null) {
				mBlert = (FSObject_Blert)b.getParcelable(BLERT_PARAM);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BLERT_PARAM, mBlert);
	}

	//Listener Callbacks
	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		super.dataReceived(id, resultCode, responseType, response);

		// mTotalItems is read after super.dataReceived has handled the response, so the blert's
		// cred count follows the total the server reports.
		mBlert.setCredCount(mTotalItems);
		mBlert.setUpdatedAt(new Date());
		FSObjectManager.getInstance().updateBlert(mBlert);		
	}
	
	//Helper methods
	@Override
	protected String fetchPageOfItems() {
		String id = FSWebAPIServiceHelper.getInstance().getBlertCredders(this, mBlert.getId(), mPageNumber, FSFollowersListFragment.mPageSize, mShouldUseCache, false);
		return id;
	}

}
