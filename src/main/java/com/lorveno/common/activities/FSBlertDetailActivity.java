package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSBlertViewsController;
import com.lorveno.common.fragments.FSBlertDetailFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;
import com.lorveno.common.web.FSWebAPIServiceHelper.WebServiceHelperCallback;

import java.util.ArrayList;

/**
 * Detail screen of one blert, opened with a blert, a list of blerts and the index of the one to
 * show, or a blert token that is first looked up through the web API. A swipe shows the next or
 * previous blert of the list; each blert shown is marked as viewed. Its author, or a moderator,
 * can open the blert shown in the editor from the action bar.
 */
public class FSBlertDetailActivity extends FSHSwipeActivity {

	private static final String BLERT_PARAM = "blert";
	private static final String BLERTS_PARAM = "blerts";
	private static final String INDEX_PARAM = "index";
	private static final String BLERT_TOKEN_PARAM = "blertToken";

	private ArrayList<FSObject_Blert> mBlerts;
	private int mIndex;
	private String mBlertToken;
	private String mFetchId;

	public static Intent createBlertIntent(Intent i, FSObject_Blert blert) {
		i.putExtra(BLERT_PARAM, blert);
		return i;
	}

	/**
	 * The index may be -1 when the caller could not find the blert in its list; the first blert
	 * is shown then.
	 */
	public static Intent createBlertsIntent(Intent i, ArrayList<FSObject_Blert> blerts, int index) {
		// The index is kept beside the list. onCreate turns an out-of-range index into 0.
		i.putParcelableArrayListExtra(BLERTS_PARAM, blerts);
		i.putExtra(INDEX_PARAM, index);
		return i;
	}

	public static Intent createBlertTokenIntent(Intent i, String blertToken) {
		i.putExtra(BLERT_TOKEN_PARAM, blertToken);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the intent; the fragment manager puts the shown fragment back.
		Bundle params = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
		if (params != null) {
			// getInt gives 0 when no index was passed, as for a single blert or a token.
			mBlerts = params.getParcelableArrayList(BLERTS_PARAM);
			mIndex = params.getInt(INDEX_PARAM);
			mBlertToken = params.getString(BLERT_TOKEN_PARAM);
			FSObject_Blert blert = params.getParcelable(BLERT_PARAM);
			// A single blert becomes a one-item list, so showBlert, next and previous only deal
			// with lists. A list passed together with a blert wins.
			if (mBlerts == null && blert != null) {
				mBlerts = new ArrayList<FSObject_Blert>();
				mBlerts.add(blert);
			}
		}
		// Keeps mIndex usable by get(). For example, -1 with three blerts becomes 0.
		if (mBlerts != null && (mIndex < 0 || mIndex >= mBlerts.size())) {
			mIndex = 0;
		}

		// After a restore the fragment manager has already put the fragment back. Showing it again
		// would mark the blert as viewed a second time.
		if (savedInstanceState == null && mBlerts != null && mBlerts.size() > 0) {
			showBlert();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A token is looked up once; the blert found replaces it.
		if (mBlerts == null && mBlertToken != null && mFetchId == null) {
			// mFetchId marks a lookup in flight. onStop clears it, so a lookup cut short by onStop
			// starts again on the next onStart.
			mFetchId = FSWebAPIServiceHelper.getInstance().getBlertFromToken(mBlertFetchCallback, mBlertToken, false, false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// No result reaches this activity while it is stopped.
		FSWebAPIServiceHelper.getInstance().removeListener(mBlertFetchCallback, mFetchId);
		mFetchId = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList(BLERTS_PARAM, mBlerts);
		savedInstanceState.putInt(INDEX_PARAM, mIndex);
		// The token survives a restore taken before the lookup ended. It is null once a blert has
		// been found.
		savedInstanceState.putString(BLERT_TOKEN_PARAM, mBlertToken);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Before the token lookup ends there is no blert and no edit item. showBlert invalidates
		// the menu when one is shown.
		if (mBlerts != null && mBlerts.get(mIndex).canAuthedUserEdit()) {
			getMenuInflater().inflate(R.menu.action_bar_menu_edit, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The editor gets the newest copy of the blert, as the detail fragment shows it.
		if (item.getItemId() == R.id.ab_menu_edit) {
			FSObject_Blert blert = FSObjectManager.getInstance().updateBlert(mBlerts.get(mIndex));
			startActivity(FSBlertCreateEdit2_3Activity.createArgumentsEdit(new Intent(this, FSBlertCreateEdit2_3Activity.class), blert));
			overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private WebServiceHelperCallback mBlertFetchCallback = new WebServiceHelperCallback() {

		@Override
		public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
			// Results of other requests made through the shared helper are told apart by id and
			// ignored.
			if (id.equals(mFetchId) == true) {
				mFetchId = null;
				// Any other result leaves the screen empty; the web helper has told the user.
				if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS && ((FSResponse_Blert)response).getBlert() != null) {
					mBlerts = new ArrayList<FSObject_Blert>();
					mBlerts.add(((FSResponse_Blert)response).getBlert());
					mIndex = 0;
					mBlertToken = null;
					showBlert();
				}
			}
		}

	};

	/**
	 * Shows the blert at mIndex in a new detail fragment, replacing the one shown before.
	 */
	private void showBlert() {
		// The caller must ensure mBlerts is non-empty and mIndex is in range.
		FSObject_Blert blert = mBlerts.get(mIndex);
		FSBlertViewsController.getInstance().setBlertAsViewed(blert);

		Bundle arguments = new Bundle();
		arguments.putParcelable("blert", blert);
		FSBlertDetailFragment fragment = new FSBlertDetailFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, fragment, "fragment")
			.commit();
		invalidateOptionsMenu();
	}

	@Override
	protected void next() {
		// Stops at the last blert; there is no wrap-around.
		if (mBlerts != null && mIndex < mBlerts.size() - 1) {
			mIndex++;
			showBlert();
		}
	}

	@Override
	protected void previous() {
		// Stops at the first blert.
		if (mBlerts != null && mIndex > 0) {
			mIndex--;
			showBlert();
		}
	}
}
