/*
 * Shows a login form and sends its email and password to FSAuthController.authenticate when the
 * submit item or the form's done action fires. Progress is shown and input is locked until the
 * controller calls back. Success finishes the activity, and failure clears progress and restores
 * input. The form fragment is added once and found again by its tag after recreation.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSAuthLoginFragment;

public class FSAuthLoginActivity
		extends FSBaseSubmitFragmentActivity
		implements FSAuthController.FSAuthControllerInterface,
		FSAuthLoginFragment.FSAuthLoginFragmentDelegate {

	private FSAuthLoginFragment mLoginFragment = null;

	/**
	 * The login screen shows no up button.
	 */
	@Override
	protected boolean isHomeButtonEnabled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_auth);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.account_login));
		}

		// The fragment is added only on first creation. After recreation the manager restores it,
		// so it is looked up by the "fragment" tag.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			mLoginFragment = new FSAuthLoginFragment();
			ft.replace(R.id.auth_main_frag_container, mLoginFragment, "fragment");
			ft.commit();
		} else {
			mLoginFragment = (FSAuthLoginFragment) getSupportFragmentManager()
					.findFragmentByTag("fragment");
		}
	}

	@Override
	public void FSAuthController_authenticationSuccessful(boolean success) {
		if (success) {
			finish();
		} else {
			setLoading(false);
			mLoginFragment.setInputEnabled(true);
		}
	}

	@Override
	public void submitButtonPressed() {
		performAuth();
	}

	@Override
	public void FSAuthLoginFragment_userDidPressDone() {
		performAuth();
	}

	private void performAuth() {
		setLoading(true);
		mLoginFragment.setInputEnabled(false);
		FSAuthController.getInstance().authenticate(
				mLoginFragment.getEmail(),
				mLoginFragment.getPassword(),
				this);
	}
}
