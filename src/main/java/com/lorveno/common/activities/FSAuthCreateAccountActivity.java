/*
 * Runs the create-account flow as three screens swapped in one container: the account form, a
 * region list and a camera view. Form callbacks open the region or camera screen, and their
 * selection callbacks store the region or image path and return to the form. Each show method sets
 * mActiveFragment, refreshes the action bar title through invalidateOptionsMenu and calls
 * viewTransition. Form values are copied into fields before the form is left, pushed back when the
 * form asks for data, and kept across recreation in the saved bundle. Submitting reads the image
 * file and passes everything to the auth controller, whose callback either finishes or re-enables
 * the form.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSAuthCreateAccountFragment;
import com.lorveno.common.fragments.FSCameraFragment;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.objects.FSObject_Region;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FSAuthCreateAccountActivity extends FSBaseSubmitFragmentActivity implements FSAuthCreateAccountFragment.FSAuthCreateAccountFragmentInterface, FSAuthController.FSAuthControllerInterface, FSRegionListFragment.FSRegionListFragmentInterface, FSCameraFragment.FSCameraFragmentInterface {
	/**
	 * Fragment tags used by viewTransition, and by onCreate to recover the fragments after
	 * recreation.
	 */
	private static final String CREATE_ACCOUNT_VIEW_TAG = "create_account_view";
	private static final String REGION_VIEW_TAG = "region_view";
	private static final String CAMERA_VIEW_TAG = "camera_view";
	
	//STORE STATE
	private FSAuthCreateAccountFragment mCreateAccountFragment = null;
	private FSRegionListFragment mRegionListFragment = null;
	private FSCameraFragment mCameraFragment = null;
	
	/**
	 * Holds whichever of the three fragments was shown last; the visibility checks, the title and
	 * back handling all compare against it by reference.
	 */
	private Fragment mActiveFragment = null;
	private FSObject_Region mSelectedRegion = null;
	/**
	 * Path of the photo picked in the camera screen, null until one is chosen;
	 * performCreateAccount reads the file at this path.
	 */
	private String mImagePath = null;
	
	/**
	 * Cached form values, filled from the form by updateVariables or onSaveInstanceState and
	 * handed back through FSAuthCreateAccountFragment_needsData.
	 */
	private String mPassword = null;
	private String mConfirmPassword = null;
	private String mUsername = null;
	private String mEmail = null;
	private boolean mOptIn = true;
	
	@Override
	protected boolean isHomeButtonEnabled() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		
		// After recreation the fields come from the bundle written by onSaveInstanceState. The
		// active fragment is inferred from which tag resolves, checking the form first.
		if (savedInstanceState != null) {
			mImagePath = savedInstanceState.getString("imagePath");
			mSelectedRegion = savedInstanceState.getParcelable("region");
			mPassword = savedInstanceState.getString("password");
			mConfirmPassword = savedInstanceState.getString("confirmPassword");
			mEmail = savedInstanceState.getString("email");
			mUsername = savedInstanceState.getString("username");
			mOptIn = savedInstanceState.getBoolean("opt_in");
			
			mCreateAccountFragment = (FSAuthCreateAccountFragment) getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_VIEW_TAG);
			mRegionListFragment = (FSRegionListFragment) getSupportFragmentManager().findFragmentByTag(REGION_VIEW_TAG);
			mCameraFragment = (FSCameraFragment) getSupportFragmentManager().findFragmentByTag(CAMERA_VIEW_TAG);
			
			if (mCreateAccountFragment != null) {
				mActiveFragment = mCreateAccountFragment;
			}
			else if (mRegionListFragment != null) {
				mActiveFragment = mRegionListFragment;
			}
			else if (mCameraFragment != null) {
				mActiveFragment = mCameraFragment;
			}
		}
		else {
			showMainView(false, false);
		}
	}
	
	private boolean isCreateAccountVisible() {
		return mCreateAccountFragment == mActiveFragment;
	}
	
	private boolean isRegionListVisible() {
		return mRegionListFragment == mActiveFragment;
	}
	
	private boolean isCameraFragmentVisible() {
		return mCameraFragment == mActiveFragment;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = true;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Only the form screen lets the base class add its menu; the other screens just set a
			// title.
			if (isCreateAccountVisible()) {
				super.onCreateOptionsMenu(menu);
				actionBar.setTitle(getResources().getString(R.string.create_account));
			}
			else if (isRegionListVisible()) {
				actionBar.setTitle(getResources().getString(R.string.regions));
			}
			else if (isCameraFragmentVisible()) {
				actionBar.setTitle(getResources().getString(R.string.take_picture));
			}
			else {
				// If no fragment matches, false is returned and no menu is shown.
				handled = false;
			}
		}

		return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putString("imagePath", mImagePath);
		savedInstanceState.putParcelable("region", mSelectedRegion);
		
		// When a form instance exists its current values are read, so edits made since the last
		// updateVariables are kept.
		if (mCreateAccountFragment != null) {
			mPassword = mCreateAccountFragment.getPassword();
			mConfirmPassword = mCreateAccountFragment.getConfirmPassword();
			mUsername = mCreateAccountFragment.getUsername();
			mEmail = mCreateAccountFragment.getEmail();
			mOptIn = mCreateAccountFragment.getOptIn();
			
			savedInstanceState.putString("password", mPassword);
			savedInstanceState.putString("confirmPassword", mConfirmPassword);
			savedInstanceState.putString("email", mEmail);
			savedInstanceState.putString("username", mUsername);
			savedInstanceState.putBoolean("opt_in", mOptIn);
		}
		else {
			// With no form present, the values last captured from the form are saved.
			savedInstanceState.putString("password", mPassword);
			savedInstanceState.putString("confirmPassword", mConfirmPassword);
			savedInstanceState.putString("username", mUsername);
			savedInstanceState.putString("email", mEmail);
			savedInstanceState.putBoolean("opt_in", mOptIn);
		}
	}
	
	@Override
	public void submitButtonPressed() {
		performCreateAccount();
	}
	
	private void performCreateAccount() {
		// A region is required; without one a dialog is shown and nothing is sent.
		if (mSelectedRegion == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Create Account Error");
			alert.setMessage("You must select a home region.");
			alert.setPositiveButton(getResources().getString(R.string.dismiss), null);
			alert.show();
		} else {
			// Starts positive, so with no image path the check below passes and creation goes
			// ahead with null bytes.
			int result = 1;

			byte[] bytes = null;

			if (mImagePath != null) {
				File file = new File(mImagePath);

				// The whole file is read in one call into a buffer sized to its length, and result
				// takes the count read.
				int size = (int) file.length();
				bytes = new byte[size];
				try {
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
					result = buf.read(bytes, 0, bytes.length);
					buf.close();
				} catch (FileNotFoundException e) {
					// An exception clears bytes while result keeps the value it had before the
					// read.
					bytes = null;
					e.printStackTrace();
				} catch (IOException e) {
					bytes = null;
					e.printStackTrace();
				}
			}

			// Example: a 0-byte image file makes read return 0, so this dialog is shown; a
			// readable 2048-byte file gives a positive count and goes on to submit.
			if (result <= 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Create Account Error");
				alert.setMessage("An unknown error occurred while openning the image.");
				alert.setPositiveButton(getResources().getString(R.string.dismiss), null);
				alert.show();
			} else {
				// Credentials and opt-in are read straight from the form fragment, not from the
				// cached fields. Opt-in is sent as 1 or 0, and this activity gets the outcome
				// through FSAuthController_authenticationSuccessful.
				FSAuthController.getInstance().createAccount(mCreateAccountFragment.getEmail(), 
						mCreateAccountFragment.getUsername(), 
						mCreateAccountFragment.getPassword(), 
						mCreateAccountFragment.getConfirmPassword(), 
						bytes, 
						mSelectedRegion == null ? -1 : mSelectedRegion.getId(),
						(mCreateAccountFragment.getOptIn() ? 1 : 0), 
						this);
				// The loading state and disabled input last until the controller callback undoes
				// them or the activity finishes.
				setLoading(true);
				mCreateAccountFragment.setInputEnabled(false);
			}
		}
	}
	
	@Override
	public void FSAuthController_authenticationSuccessful(boolean success) { 
		// Success closes the screen; failure restores the form so the user can edit and submit
		// again.
		if (success) {
			finish();
		}
		else {
			setLoading(false);
			mCreateAccountFragment.setInputEnabled(true);
		}
	}
	
	@Override
	public void FSAuthCreateAccountFragment_userDidSelectImage() {
		showCameraView(true, false);
	}
	
	@Override
	public void FSAuthCreateAccountFragment_userDidSelectRegion() {
		showRegionView(true, false);
	}
	
	@Override
	public void FSAuthCreateAccountFragment_needsData() {
		// Pushes the cached values back into the form, passing only the name of the region.
		mCreateAccountFragment.setData(mPassword, mConfirmPassword, mUsername, mEmail, mImagePath, mSelectedRegion != null ? mSelectedRegion.getName() : null, mOptIn);
	}
	
	@Override
	public void FSAuthCreateAccountFragment_userDidPressDone() {
		performCreateAccount();
	}
	
	@Override
	public void FSRegionListFragment_userDidSelectRegion(FSObject_Region region) {
		mSelectedRegion = region;
		showMainView(true, true);
	}
	
	/**
	 * Captures the form's current values before another screen replaces it, so they can be
	 * restored through needsData.
	 */
	private void updateVariables() {
		if (mCreateAccountFragment != null) {
			mEmail = mCreateAccountFragment.getEmail();
			mUsername = mCreateAccountFragment.getUsername();
			mPassword = mCreateAccountFragment.getPassword();
			mConfirmPassword = mCreateAccountFragment.getConfirmPassword();
			mOptIn = mCreateAccountFragment.getOptIn();
		}
	}
	
	private void showRegionView(boolean animate, boolean isGoingBack) {
		updateVariables();
		
		if (mRegionListFragment == null) {
			mRegionListFragment = new FSRegionListFragment();
		}
		mActiveFragment = mRegionListFragment;
		invalidateOptionsMenu();
		
		// The current region is passed as an argument so the list can show it as selected; with no
		// region, no argument is set.
		if (mSelectedRegion != null) {
			Bundle args = new Bundle();
			args.putParcelable("selected_region", mSelectedRegion);
			mRegionListFragment.setArguments(args);
		}
		
		viewTransition(animate, isGoingBack, mRegionListFragment, REGION_VIEW_TAG);
	}
	
	private void showCameraView(boolean animate, boolean isGoingBack) {
		updateVariables();
		
		if (mCameraFragment == null) {
			mCameraFragment = new FSCameraFragment();
			Bundle args = new Bundle();
			args.putInt("camera_size", 300);
			mCameraFragment.setArguments(args);
		}
		
		mActiveFragment = mCameraFragment;
		invalidateOptionsMenu();
		viewTransition(animate, isGoingBack, mCameraFragment, CAMERA_VIEW_TAG);
	}
	
	private void showMainView(boolean animate, boolean isGoingBack) {
		if (mCreateAccountFragment == null) {
			mCreateAccountFragment = new FSAuthCreateAccountFragment();
		}
		
		// The form gets the region name and image path each time it is shown, since they may have
		// changed on the other screens.
		if (mSelectedRegion != null) {
			mCreateAccountFragment.setRegion(mSelectedRegion.getName());
		}
		
		mActiveFragment = mCreateAccountFragment;
		invalidateOptionsMenu();
		mCreateAccountFragment.setImage(mImagePath);
		viewTransition(animate, isGoingBack, mCreateAccountFragment, CREATE_ACCOUNT_VIEW_TAG);
	}

	public void viewTransition(boolean animated, boolean isGoingBack, Fragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Forward moves enter from the right and leave to the left, going back uses the mirror
		// animations, and unanimated moves get none.
		if (animated) {
			if (isGoingBack == false) {
				ft.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			} else {
				ft.setCustomAnimations(R.anim.anim_enter_from_left, R.anim.anim_leave_to_right);
			}
		}
		// The transaction is not added to the back stack, so onBackPressed handles back navigation
		// itself.
		ft.replace(R.id.create_account_main_frag_container, fragment, tag);
		ft.commit();
	}
	
	@Override
	public void onBackPressed() {
		// Back from the region list or the camera returns to the form with the backward animation;
		// back from the form disables input and closes the activity.
		if (mActiveFragment == mRegionListFragment) {
			showMainView(true, true);
		}
		else if (mActiveFragment == mCreateAccountFragment) {
			mCreateAccountFragment.setInputEnabled(false);
			finish();
		}
		else if (mActiveFragment == mCameraFragment) {
			showMainView(true, true);
		}
	}
	
	@Override
	public void FSCameraFragment_userDidSelectPhoto(String imagePath) {
		mImagePath = imagePath;
		showMainView(true, true);
	}
}
