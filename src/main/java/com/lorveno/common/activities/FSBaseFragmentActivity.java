package com.lorveno.common.activities;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that host support fragments. getActivity() lets code written for
 * fragments reach the activity in the same way.
 */
public class FSBaseFragmentActivity extends FragmentActivity {

	/**
	 * Returns this, as getActivity() on a hosted fragment would.
	 */
	public Activity getActivity() {
		return this;
	}
}
