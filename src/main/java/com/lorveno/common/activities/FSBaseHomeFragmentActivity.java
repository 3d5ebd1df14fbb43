/*
 * Sets up the action bar for up navigation. The home item starts FSMainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing main instance. Subclasses
 * turn the up button off by overriding isHomeButtonEnabled, as the login activity does.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class FSBaseHomeFragmentActivity
		extends FSBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isHomeButtonEnabled());
			actionBar.setHomeButtonEnabled(isHomeButtonEnabled());
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, FSMainActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	protected boolean isHomeButtonEnabled() {
		return true;
	}
}
