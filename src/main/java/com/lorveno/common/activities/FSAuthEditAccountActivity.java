/*
 * Hosts an account editor in one container and switches it between the update-account form, a
 * region list and a camera view. The form's text, the chosen region and the picked image path are
 * kept in activity fields, so they survive view switches and recreation. mActiveFragment records
 * which view is showing, and the menu, back handling and onStart branch on it. The form asks for
 * its data and for region or image picking; the region and camera views call back with a result
 * and return to the form. Submitting reads the picked image and hands the fields to
 * FSAuthController.updateAccount, whose callback either finishes the activity or unlocks the form.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSAuthUpdateAccountFragment;
import com.lorveno.common.fragments.FSCameraFragment;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSPictureAPIHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FSAuthEditAccountActivity
		extends FSBaseSubmitFragmentActivity
		implements FSAuthUpdateAccountFragment.FSAuthUpdateAccountFragmentInterface,
		FSAuthController.FSAuthControllerInterface,
		FSRegionListFragment.FSRegionListFragmentInterface,
		FSCameraFragment.FSCameraFragmentInterface,
		FSPictureAPIHelper.PictureServiceHelperCallback {

	/**
	 * Fragment manager tags. onCreate finds retained fragments by these after recreation, so they
	 * must match the tags passed to viewTransition.
	 */
	private static final String CREATE_ACCOUNT_VIEW_TAG = "create_account_view";
	private static final String REGION_VIEW_TAG = "region_view";
	private static final String CAMERA_VIEW_TAG = "camera_view";

	private FSAuthUpdateAccountFragment mUpdateAccountFragment = null;
	private FSRegionListFragment mRegionListFragment = null;
	private FSCameraFragment mCameraFragment = null;
	/**
	 * The fragment last shown. The is…Visible helpers compare it by reference, so a still-null
	 * fragment field also matches a null value here.
	 */
	private Fragment mActiveFragment = null;
	private FSObject_Region mSelectedRegion = null;
	/**
	 * Path of a photo taken in the camera view. While it is null, the form shows the user's
	 * current avatar and no image bytes are sent.
	 */
	private String mImagePath = null;
	/**
	 * Request id returned by FSPictureAPIHelper.getImage for the avatar thumbnail. It is kept so
	 * the listener can be removed when a photo is picked or the activity is destroyed.
	 */
	private String mUserPhotoId = null;

	/**
	 * Copies of the form fields. They are seeded from the user on first start or from saved state,
	 * and handed back to the form in FSAuthUpdateAccountFragment_needsData.
	 */
	private String mCurrentPassword = null;
	private String mNewPassword = null;
	private String mConfirmNewPassword = null;

	private String mFullName = null;
	private String mAboutYourself = null;
	private String mBioUrl = null;

	/**
	 * When true, the form is shown in password-only mode. updateAccount then gets nulls for the
	 * profile fields and image, and -1 for the region.
	 */
	private boolean mPasswordOnly = false;

	/**
	 * Marks the caller's intent so onCreate starts in password-only mode; the same intent is
	 * returned for chaining.
	 */
	public static Intent createPasswordOnly(Intent intent) {
		intent.putExtra("passwordOnly", true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);

		// On recreation, the fields are restored and the fragments the manager retained are found
		// by tag instead of being created again.
		if (savedInstanceState != null) {
			mImagePath = savedInstanceState.getString("imagePath");
			mSelectedRegion = (FSObject_Region) savedInstanceState.getParcelable("region");
			mCurrentPassword = savedInstanceState.getString("currentPassword");
			mNewPassword = savedInstanceState.getString("newPassword");
			mConfirmNewPassword = savedInstanceState.getString("confirmNewPassword");
			mFullName = savedInstanceState.getString("fullName");
			mAboutYourself = savedInstanceState.getString("aboutYourself");
			mBioUrl = savedInstanceState.getString("bioUrl");
			mPasswordOnly = savedInstanceState.getBoolean("passwordOnly");

			mUpdateAccountFragment = (FSAuthUpdateAccountFragment) getSupportFragmentManager().findFragmentByTag(
					CREATE_ACCOUNT_VIEW_TAG);
			mRegionListFragment = (FSRegionListFragment) getSupportFragmentManager().findFragmentByTag(
					REGION_VIEW_TAG);
			mCameraFragment = (FSCameraFragment) getSupportFragmentManager().findFragmentByTag(
					CAMERA_VIEW_TAG);

			// The first fragment found becomes active, checked in form, region list, camera order.
			if (mUpdateAccountFragment != null) {
				mActiveFragment = mUpdateAccountFragment;
			} else if (mRegionListFragment != null) {
				mActiveFragment = mRegionListFragment;
			} else if (mCameraFragment != null) {
				mActiveFragment = mCameraFragment;
			}

		} else {
			// On first start, the passwords are blanked and the profile fields come from the
			// signed-in user. The passwordOnly extra defaults to false when it is absent.
			FSObject_User user = FSAuthController.getInstance().getUser();
			mNewPassword = "";
			mCurrentPassword = "";
			mConfirmNewPassword = "";
			mFullName = user.getFullname();
			mAboutYourself = user.getBio();
			mBioUrl = user.getBioLink();
			mPasswordOnly = false;

			Bundle args = getIntent().getExtras();
			if (args != null) {
				mPasswordOnly = args.getBoolean("passwordOnly", false);
			}
			// No animation, since there is no earlier view to slide from.
			showMainView(false, false);
		}
	}

	private boolean isUpdateAccountVisible() {
		return mUpdateAccountFragment == mActiveFragment;
	}

	private boolean isRegionListVisible() {
		return mRegionListFragment == mActiveFragment;
	}

	private boolean isCameraFragmentVisible() {
		return mCameraFragment == mActiveFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the form view gets the submit item from the superclass; the other views just set a
		// title. False is returned when no view matches, and true when there is no action bar.
		boolean handledId = true;
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			if (isUpdateAccountVisible()) {
				super.onCreateOptionsMenu(menu); // Initialise the save menu item
				actionBar.setTitle(getResources().getString(R.string.update_account));
			} else if (isRegionListVisible()) {
				actionBar.setTitle(getResources().getString(R.string.regions));
			} else if (isCameraFragmentVisible()) {
				actionBar.setTitle(getResources().getString(R.string.take_picture));
			} else {
				handledId = false;
			}
		}
		return handledId;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mUpdateAccountFragment == mActiveFragment) {
			// Make sure our text fields are enabled because they are retained
			mUpdateAccountFragment.setInputEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		// Stops listening for a pending avatar download before the activity goes away.
		if (mUserPhotoId != null) {
			FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
			mUserPhotoId = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("imagePath", mImagePath);
		savedInstanceState.putParcelable("region", mSelectedRegion);
		savedInstanceState.putBoolean("passwordOnly", mPasswordOnly);

		// Takes the live text from the form when it exists; otherwise the last saved copies are
		// written out unchanged.
		if (mUpdateAccountFragment != null) {
			mNewPassword = mUpdateAccountFragment.getNewPassword();
			mCurrentPassword = mUpdateAccountFragment.getCurrentPassword();
			mConfirmNewPassword = mUpdateAccountFragment.getConfirmNewPassword();

			mFullName = mUpdateAccountFragment.getFullName();
			mAboutYourself = mUpdateAccountFragment.getAboutYourself();
			mBioUrl = mUpdateAccountFragment.getBioUrl();
		}
		savedInstanceState.putString("currentPassword", mCurrentPassword);
		savedInstanceState.putString("newPassword", mNewPassword);
		savedInstanceState.putString("confirmNewPassword", mConfirmNewPassword);
		savedInstanceState.putString("fullName", mFullName);
		savedInstanceState.putString("aboutYourself", mAboutYourself);
		savedInstanceState.putString("bioUrl", mBioUrl);
	}

	@Override
	public void submitButtonPressed() {
		performUpdate();
	}

	private void performUpdate() {
		byte[] bytes = null;
		int result = 1;

		// The whole picked file is read into memory: file.length() sizes the buffer and a single
		// read fills it.
		if (mImagePath != null) {
			File file = new File(mImagePath);
			int size = (int) file.length();
			bytes = new byte[size];

			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(
						file));
				result = buf.read(bytes, 0, bytes.length);
				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				bytes = null;
			} catch (IOException e) {
				e.printStackTrace();
				bytes = null;
			}
		}

		// result starts at 1, so with no image the update goes ahead. A read that returns 0 or -1
		// shows the dialog instead; for example, an empty file gives a size-0 buffer, read returns
		// 0, and the dialog appears.
		if (result <= 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Create Account Error");
			alert.setMessage("An unknown error occurred while openning the image.");
			alert.setPositiveButton(getResources().getString(R.string.dismiss), null);
			alert.show();
		} else {
			// Shows progress and locks the form until FSAuthController_authenticationSuccessful
			// reports back.
			setLoading(true);
			mUpdateAccountFragment.setInputEnabled(false);

			if (!mPasswordOnly) {
				// A full update sends the profile fields, the image bytes (null when no photo was
				// picked) and the region id, or -1 when no region was chosen.
				FSAuthController.getInstance().updateAccount(
						null,
						null,
						mUpdateAccountFragment.getCurrentPassword(),
						mUpdateAccountFragment.getNewPassword(),
						mUpdateAccountFragment.getConfirmNewPassword(),
						mUpdateAccountFragment.getFullName(),
						mUpdateAccountFragment.getAboutYourself(),
						mUpdateAccountFragment.getBioUrl(),
						bytes,
						mSelectedRegion != null ? mSelectedRegion.getId() : -1,
						FSAuthEditAccountActivity.this);
			} else {
				// Password-only mode sends just the three password fields.
				FSAuthController.getInstance().updateAccount(
						null,
						null,
						mUpdateAccountFragment.getCurrentPassword(),
						mUpdateAccountFragment.getNewPassword(),
						mUpdateAccountFragment.getConfirmNewPassword(),
						null,
						null,
						null,
						null,
						-1,
						FSAuthEditAccountActivity.this);
			}
		}
	}

	@Override
	public void FSAuthController_authenticationSuccessful(boolean success) {
		if (success) {
			finish();
		} else {
			setLoading(false);
			mUpdateAccountFragment.setInputEnabled(true);
		}
	}

	@Override
	public void FSAuthUpdateAccountFragment_userDidSelectImage() {
		showCameraView(true, false);
	}

	@Override
	public void FSAuthUpdateAccountFragment_userDidSelectRegion() {
		showRegionView(true, false);
	}

	@Override
	public void FSAuthUpdateAccountFragment_needsData() {
		// The region reaches the form by name only, or null when none is chosen.
		mUpdateAccountFragment.setData(mNewPassword, mConfirmNewPassword, mCurrentPassword,
				mFullName, mBioUrl, mAboutYourself, mSelectedRegion != null ? mSelectedRegion.getName() : null, mPasswordOnly);
	}

	@Override
	public void FSAuthUpdateAccountFragment_userDidPressDone() {
		performUpdate();
	}

	@Override
	public void FSRegionListFragment_userDidSelectRegion(FSObject_Region region) {
		// Keeps the chosen region and slides back to the form; showMainView pushes the region's
		// name into it.
		mSelectedRegion = region;
		showMainView(true, true);
	}

	/**
	 * Reuses one region list fragment and passes the current choice as selected_region. When
	 * nothing has been chosen yet, no arguments are set.
	 */
	private void showRegionView(boolean animate, boolean isGoingBack) {
		if (mRegionListFragment == null) {
			mRegionListFragment = new FSRegionListFragment();
		}
		mActiveFragment = mRegionListFragment;
		invalidateOptionsMenu();

		if (mSelectedRegion != null) {
			Bundle args = new Bundle();

			args.putParcelable("selected_region", mSelectedRegion);
			mRegionListFragment.setArguments(args);
		}

		viewTransition(animate, isGoingBack, mRegionListFragment, REGION_VIEW_TAG);
	}

	private void showCameraView(boolean animate, boolean isGoingBack) {
		if (mCameraFragment == null) {
			// Created once with a camera_size of 300; later calls reuse it with the same
			// arguments.
			mCameraFragment = new FSCameraFragment();
			Bundle args = new Bundle();
			args.putInt("camera_size", 300);
			mCameraFragment.setArguments(args);
		}
		mActiveFragment = mCameraFragment;
		invalidateOptionsMenu();

		viewTransition(animate, isGoingBack, mCameraFragment, CAMERA_VIEW_TAG);

	}

	/**
	 * Creates the form once, pushes the region name and marks it active. Then it swaps the form in
	 * and loads its image. invalidateOptionsMenu reruns onCreateOptionsMenu so the title and items
	 * match the new view.
	 */
	private void showMainView(boolean animate, boolean isGoingBack) {
		if (mUpdateAccountFragment == null) {
			mUpdateAccountFragment = new FSAuthUpdateAccountFragment();
		}
		if (mSelectedRegion != null) {
			mUpdateAccountFragment.setRegionName(mSelectedRegion.getName());
		}
		mActiveFragment = mUpdateAccountFragment;
		invalidateOptionsMenu();

		viewTransition(animate, isGoingBack, mUpdateAccountFragment, CREATE_ACCOUNT_VIEW_TAG);

		setImageInMain();
	}

	/**
	 * Replaces whatever is in the container with the fragment under the given tag, without a back
	 * stack, so Back is handled by onBackPressed. Forward moves enter from the right and going
	 * back enters from the left.
	 */
	public void viewTransition(boolean animated, boolean isGoingBack,
			Fragment fragment, String tag) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (animated) {
			if (!isGoingBack) {
				ft.setCustomAnimations(R.anim.anim_enter_from_right,
						R.anim.anim_leave_to_left);
			} else {
				ft.setCustomAnimations(R.anim.anim_enter_from_left,
						R.anim.anim_leave_to_right);
			}
		}

		ft.replace(R.id.create_account_main_frag_container, fragment, tag);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		// From the region list or the camera, Back returns to the form; from the form, it closes
		// the activity.
		if (mActiveFragment == mRegionListFragment) {
			showMainView(true, true);
		} else if (mActiveFragment == mUpdateAccountFragment) {
			finish();
		} else if (mActiveFragment == mCameraFragment) {
			showMainView(true, true);
		}
	}

	@Override
	public void FSCameraFragment_userDidSelectPhoto(String imagePath) {
		// The path is set before showMainView so the form shows the new photo. Any pending avatar
		// listener is then dropped, because the picked photo replaces the avatar.
		mImagePath = imagePath;
		showMainView(true, true);
		if (mUserPhotoId != null) {
			FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
			mUserPhotoId = null;
		}
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		// Applies only the bitmap that answers the request stored in mUserPhotoId.
		if (mUserPhotoId.equals(id) && mUpdateAccountFragment != null) {
			mUpdateAccountFragment.setImage(bmp);
		}
	}

	/**
	 * With no picked photo, the avatar thumbnail is shown from the cache, or requested so it
	 * arrives later in imageReceived. A picked photo is shown from its path.
	 */
	private void setImageInMain() {
		if (mImagePath == null) {
			Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(
					FSAuthController.getInstance().getUser().getAvatar().getThumb());
			if (userPhoto != null) {
				if (mUpdateAccountFragment != null) {
					mUpdateAccountFragment.setImage(userPhoto);
				}
			} else {
				mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(
						this,
						this,
						FSAuthController.getInstance().getUser().getAvatar().getThumb(),
						true, true);
			}
		} else {
			if (mUpdateAccountFragment != null) {
				mUpdateAccountFragment.setImage(mImagePath);
			}
		}
	}
}
