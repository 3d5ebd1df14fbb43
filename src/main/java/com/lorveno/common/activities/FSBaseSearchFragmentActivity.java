/*
 * Inflates the search menu and keeps its first item, which setLoading turns into a progress
 * spinner. An item with the refresh id calls onRefreshClick, which is empty here for subclasses to
 * fill. Other items go to the superclass's home handling.
 */
package com.lorveno.common.activities;

import android.view.Menu;
import android.view.MenuItem;

import com.lorveno.common.R;

public class FSBaseSearchFragmentActivity
		extends FSBaseHomeFragmentActivity {

	protected MenuItem mSearchMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.ab_menu_refresh) {
			onRefreshClick();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.action_bar_menu_search, menu);
		mSearchMenuItem = menu.getItem(0);

		return true;
	}

	protected void onRefreshClick() {

	}

	protected void setLoading(boolean loading) {
		if (mSearchMenuItem != null) {
			if (loading) {
				mSearchMenuItem.setActionView(R.layout.action_bar_view_progress);
				mSearchMenuItem.expandActionView();
			} else {
				mSearchMenuItem.collapseActionView();
				mSearchMenuItem.setActionView(null);
			}
		}
	}
}
