/*
 * Inflates a blank action bar menu and uses its first item as the slot for a progress spinner,
 * which setLoading expands or collapses.
 */
package com.lorveno.common.activities;

import android.view.Menu;
import android.view.MenuItem;

import com.lorveno.common.R;

public class FSBaseProgressFragmentActivity
		extends FSBaseHomeFragmentActivity {

	protected MenuItem mProgressMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.action_bar_menu_blank, menu);
		mProgressMenuItem = menu.getItem(0);

		return true;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the item.
	 */
	protected void setLoading(boolean loading) {
		if (mProgressMenuItem != null) {
			if (loading) {
				mProgressMenuItem.setActionView(R.layout.action_bar_view_progress);
				mProgressMenuItem.expandActionView();
			} else {
				mProgressMenuItem.collapseActionView();
				mProgressMenuItem.setActionView(null);
			}
		}
	}
}
