/*
 * Hosts the main auth fragment and closes itself once the auth controller reports an authenticated
 * user. The check runs in onStart. If the user is not authenticated yet, a receiver is added to
 * the controller until onStop, so a broadcast received while the screen is visible checks again
 * and finishes.
 */
package com.lorveno.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSAuthMainFragment;

public class FSAuthActivity extends FSBaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		
		// Only the first creation adds the fragment; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			FSAuthMainFragment fragment = new FSAuthMainFragment();
			ft.replace(R.id.auth_main_frag_container, fragment);
			ft.commit();
		}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (FSAuthController.getInstance().isAuthenticated()) {
				finish();
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		if (FSAuthController.getInstance().isAuthenticated()) {
			finish();
		} else {
			FSAuthController.getInstance().addListener(mMessageReceiver);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the addListener in onStart so the receiver does not stay added after the
		// screen stops.
		FSAuthController.getInstance().removeListener(mMessageReceiver);
	}
	
	@Override
	public void onBackPressed() {
		//PREVENT THE USER FROM GOING BACK
	}
}
