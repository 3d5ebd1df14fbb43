/*
 * Inflates a refresh menu and routes the refresh item to onRefreshClick, which is empty here for
 * subclasses to override. Other items fall through to the superclass's home handling. The first
 * menu item doubles as a progress spinner while loading.
 */
package com.lorveno.common.activities;

import android.view.Menu;
import android.view.MenuItem;

import com.lorveno.common.R;

public class FSBaseRefreshFragmentActivity
		extends FSBaseHomeFragmentActivity {

	protected MenuItem mRefreshMenuItem;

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

		getMenuInflater().inflate(R.menu.action_bar_menu_refresh, menu);
		mRefreshMenuItem = menu.getItem(0);

		return true;
	}

	protected void onRefreshClick() {

	}

	/**
	 * While loading, the first item's view becomes a progress layout; clearing it restores the
	 * item. Nothing happens before the menu exists.
	 */
	protected void setLoading(boolean loading) {
		if (mRefreshMenuItem != null) {
			if (loading) {
				mRefreshMenuItem.setActionView(R.layout.action_bar_view_progress);
				mRefreshMenuItem.expandActionView();
			} else {
				mRefreshMenuItem.collapseActionView();
				mRefreshMenuItem.setActionView(null);
			}
		}
	}
}
