/*
 * Adds a submit item to the action bar after the superclass's items and routes it to
 * submitButtonPressed, which subclasses override. While loading, the submit item's view is
 * replaced by a progress layout, and clearing it restores the button.
 */
package com.lorveno.common.activities;

import android.view.Menu;
import android.view.MenuItem;

import com.lorveno.common.R;

public class FSBaseSubmitFragmentActivity
		extends FSBaseHomeFragmentActivity {

	private MenuItem mSubmitMenu = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.action_bar_menu_submit, menu);
		// Found by id, so its position in the menu does not matter.
		mSubmitMenu = menu.findItem(R.id.ab_menu_submit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.ab_menu_submit) {
			submitButtonPressed();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void submitButtonPressed() {

	}

	public void setLoading(boolean loading) {
		// Does nothing before the menu has been created.
		if (mSubmitMenu != null) {
			if (loading) {
				mSubmitMenu.setActionView(R.layout.action_bar_view_progress);
			} else {
				mSubmitMenu.setActionView(null);
			}
		}
	}
}
