package com.lorveno.common.activities;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities without the home button handling. It is a FragmentActivity because the
 * swipe screens built on it host support fragments; getActivity() returns the activity itself.
 */
public class FSBaseActivity extends FragmentActivity {

	/**
	 * Lets code shared with fragments call getActivity() on the activity itself.
	 */
	public Activity getActivity() {
		return this;
	}
}
