/*
 * Runs a multi-step screen for creating or editing a blert inside one activity, showing one
 * fragment at a time in a single container. The launch intent decides where it starts. An existing
 * blert to edit, or a text or tip type, opens the details form; any other case, including an image
 * shared from another app, opens the camera. The list, map, entry and camera fragments call back
 * into the activity, which stores the chosen values in its fields. Each time the details fragment
 * is rebuilt, those fields are passed back to it as arguments, and they are also saved across
 * recreation. The photo upload and the final create/update go through FSWebAPIServiceHelper, each
 * tracked by a request id that dataReceived matches to handle the reply.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertCreateEditPhotoBlert2_3Fragment;
import com.lorveno.common.fragments.FSBlertCreateEditTextBlert2_3Fragment;
import com.lorveno.common.fragments.FSBlertCreateEditTextEntryFragment;
import com.lorveno.common.fragments.FSCameraFragment;
import com.lorveno.common.fragments.FSMapFragment;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.fragments.FSSpecieListFragment;
import com.lorveno.common.fragments.FSWaterbodyListFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Photo;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_Photo;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class FSBlertCreateEdit2_3Activity extends FSBaseHomeFragmentActivity implements
        FSRegionListFragment.FSRegionListFragmentInterface,
        FSCameraFragment.FSCameraFragmentInterface,
        FSWaterbodyListFragment.FSWaterbodyListFragmentInterface,
        FSSpecieListFragment.FSSpecieListFragmentInterface,
        FSWebAPIServiceHelper.WebServiceHelperCallback,
        FSBlertCreateEditPhotoBlert2_3Fragment.FSCreateEditPhotoBlert2_3FragmentInterface,
        FSBlertCreateEditTextBlert2_3Fragment.FSCreateEditTextBlert2_3FragmentInterface,
        FSMapFragment.FSMapFragmentInterface,
        FSBlertCreateEditTextEntryFragment.FSBlertTextEntryFragmentInterface {
    // --------------------------------------------------------------------------------------------
    // Members
    //

    private final static String CAMERA_VIEW_TAG = "camera_view";
    /**
     * Tags given to each fragment in viewTransition; after recreation onCreate looks the fragments
     * up by these tags to find which one the FragmentManager restored.
     */
    private final static String BLERT_PHOTO_DETAILS_VIEW_TAG = "blert_photo_details_view";
    private final static String BLERT_TEXT_DETAILS_VIEW_TAG = "blert_text_details_view";
    private final static String MAP_VIEW_TAG = "map_view";
    private final static String SELECT_REGION_VIEW_TAG = "select_region_view";
    private final static String SELECT_WATERBODY_VIEW_TAG = "select_waterbody_view";
    private final static String SELECT_SPECIE_VIEW_TAG = "select_specie_view";
    private final static String BAIT_ENTRY_VIEW_TAG = "bait_entry_view";
    private final static String DESCRIPTION_ENTRY_VIEW_TAG = "description_entry_view";
    private final static String TITLE_ENTRY_VIEW_TAG = "title_entry_view";

    /*
        Fragments
    * */
    private FSRegionListFragment mRegionListFragment = null;
    /**
     * Each field holds the latest instance of its fragment. The show methods replace it with a new
     * one each time, except the map fragment, which is reused. A reference stays non-null after
     * another fragment takes over the container, so visibility is judged by identity with
     * mActiveFragment, not by null checks.
     */
    private FSSpecieListFragment mSpecieListFragment = null;
    private FSWaterbodyListFragment mWaterbodyListFragment = null;
    private FSCameraFragment mCameraFragment = null;
    private FSBlertCreateEditPhotoBlert2_3Fragment mBlertPhotoDetailsFragment = null;
    private FSBlertCreateEditTextBlert2_3Fragment mBlertTextDetailsFragment = null;
    private FSMapFragment mMapFragment = null;
    private FSBlertCreateEditTextEntryFragment mBaitEntryFragment = null;
    private FSBlertCreateEditTextEntryFragment mDescriptionEntryFragment = null;
    private FSBlertCreateEditTextEntryFragment mTitleEntryFragment = null;
    /**
     * The fragment most recently passed to viewTransition; the action bar contents, back
     * navigation and all the is...Visible checks key off it.
     */
    private Fragment mActiveFragment = null;

    /**
     * Set only while the details form is active (see onCreateOptionsMenu), so the spinner in
     * setLoading only appears there.
     */
    private MenuItem mSubmitMenu = null;

    private FSObject_Region mSelectedRegion = null;
    private FSObject_Waterbody mSelectedWaterbody = null;
    private FSObject_Specie mSelectedSpecie = null;
    /**
     * Local path of the picture to upload, from the camera or from a screenshot of the description
     * entry; onStart uploads it again if no mSelectedPhoto has come back yet.
     */
    private String mImagePath = null;
    private boolean mShareLocation = true;
    /**
     * A value of zero in either coordinate is read by showMapView as no location chosen.
     */
    private double mSelectedLatitude = 0.0d;
    private double mSelectedLongitude = 0.0d;
    private String mSelectedDescription = null;
    private String mSelectedSecondaryText = null;
    /**
     * Photo returned by the upload reply; its id is sent with a create, or -1 when there is none.
     */
    private FSObject_Photo mSelectedPhoto = null;
    private String mBlertType = null;
    /**
     * Non-null only when editing; isCreate and isEdit both derive from it alone.
     */
    private FSObject_Blert mBlert = null;
    private boolean mHasIntel = false;
    private boolean mIsMuted = false;
    private boolean mForcePopular = false;
    private String mLocationType = null;
    /**
     * Id of the pending photo upload request, null when none; submitBlert refuses to send while it
     * is set.
     */
    private String mPhotoUploadId = null;
    /**
     * Id of the pending create/update request, matched in dataReceived to recognise the reply.
     */
    private String mSubmitBlertId = null;

    // --------------------------------------------------------------------------------------------
    // Create and Edit declarations
    //

    public static final String LOCALE = "locale";
    /**
     * Intent extra keys: BLERT carries a blert to edit, BLERT_TYPE one of the three type values
     * below, and LOCALE a waterbody to preselect.
     */
    public static final String BLERT = "blert";
    public static final String BLERT_TYPE = "blertType";
    /**
     * Values held in mBlertType and compared by isPhoto, isText and isTip; createBlert also
     * receives the type string as given.
     */
    public static final String BLERT_TYPE_TIP = "location tip";
    public static final String BLERT_TYPE_TEXT = "non catch";
    public static final String BLERT_TYPE_PHOTO = "catch";
    /*
    @tip - Use this function to create the arguments for a "create" (simple blert) parameter
    @return newIntentArguments
    * */
    public static Intent createArgumentsCreate(Intent intent, String blertType) {
        // Writes the type onto the caller's intent and returns that same intent, so calls can be
        // chained.
        intent.putExtra(BLERT_TYPE, blertType);
        return intent;
    }
    /*
    @tip - Use this function to create the arguments for an "edit" (update blert) parameter
    @return newIntentArguments
    * */
    public static Intent createArgumentsEdit(Intent intent, FSObject_Blert blert) {
        // onCreate reads this blert back and copies its fields, which also sets mBlertType from
        // the blert itself.
        intent.putExtra(BLERT, blert);
        return intent;
    }
    /*
    @tip - Use this function to create the arguments for a "tip" (location tip) parameter
    @return newIntentArguments
    * */
    public static Intent createTipsArgumentsCreate(Intent intent, String blertType, FSObject_Waterbody locale) {
        // Goes through createArgumentsCreate, so one intent carries both the type and the
        // waterbody that onCreate preselects.
        Intent resultIntent = createArgumentsCreate(intent, blertType);
        resultIntent.putExtra(LOCALE, locale);
        return resultIntent;
    }
    /*
    @tip - Quick getter to resolve whether this is a create or edit parameter
    @return create/edit
    * */
    private boolean isCreate() {
        // Edit mode depends only on whether a blert was supplied, never on the type string.
        return mBlert == null;
    }
    /*
   @tip - Quick getter to resolve whether this is a create or edit parameter
   @return create/edit
   * */
    private boolean isEdit() {
        return mBlert != null;
    }
    /*
    @tip - Quick getter to determine whether if the device is taking a picture for the blert or not
    @return is photo taking blert
    * */
    private boolean isPhoto() {
        return BLERT_TYPE_PHOTO.equals(mBlertType);
    }
    /*
    @tip - Quick getter to determine whether if the device is typing a blert or not
    @return is text blert
    * */
    private boolean isText() {
        return BLERT_TYPE_TEXT.equals(mBlertType);
    }
    /*
    @tip - Quick getter to determine whether if the device is making a tip or not
    @return is location tip
    * */
    private boolean isTip() {
        // A null type matches none of the three checks. This happens, for example, on a
        // shared-image launch, where every branch then falls through to the photo path.
        return BLERT_TYPE_TIP.equals(mBlertType);
    }
    // --------------------------------------------------------------------------------------------
    // Overrides
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies create_account_main_frag_container, the container that
        // viewTransition replaces fragments into.
        setContentView(R.layout.activity_create_account);
        
        // On recreation the fields come back from the bundle written by onSaveInstanceState. The
        // FragmentManager has already reattached the fragment that was showing, so a new
        // transition is made only when none is found.
        if (savedInstanceState != null) {
            mImagePath = savedInstanceState.getString("imagePath");
            mSelectedWaterbody = savedInstanceState.getParcelable("waterbody");
            mSelectedSpecie = savedInstanceState.getParcelable("specie");
            mSelectedRegion = savedInstanceState.getParcelable("region");
            mBlert = savedInstanceState.getParcelable("blert");
            mShareLocation = savedInstanceState.getBoolean("shareLocation");
            mSelectedLatitude = savedInstanceState.getDouble("latitude");
            mSelectedLongitude = savedInstanceState.getDouble("longitude");
            mSelectedPhoto = savedInstanceState.getParcelable("photo");
            mSelectedDescription = savedInstanceState.getString("description");
            mSelectedSecondaryText = savedInstanceState.getString("bait");
            mBlertType = savedInstanceState.getString("blertType");
            mHasIntel = savedInstanceState.getBoolean("hasIntel");
            mIsMuted = savedInstanceState.getBoolean("isMuted");
            mForcePopular = savedInstanceState.getBoolean("forcePopular");
            mLocationType = savedInstanceState.getString("locationType");

            // Each lookup gives null for a tag that is not present; the first non-null one in the
            // chain below becomes mActiveFragment, which the action bar and back handling depend
            // on.
            mCameraFragment = (FSCameraFragment)getSupportFragmentManager().findFragmentByTag(CAMERA_VIEW_TAG);
            mBlertPhotoDetailsFragment = (FSBlertCreateEditPhotoBlert2_3Fragment)getSupportFragmentManager().findFragmentByTag(BLERT_PHOTO_DETAILS_VIEW_TAG);
            mBlertTextDetailsFragment = (FSBlertCreateEditTextBlert2_3Fragment)getSupportFragmentManager().findFragmentByTag(BLERT_TEXT_DETAILS_VIEW_TAG);
            mRegionListFragment = (FSRegionListFragment)getSupportFragmentManager().findFragmentByTag(SELECT_REGION_VIEW_TAG);
            mWaterbodyListFragment = (FSWaterbodyListFragment)getSupportFragmentManager().findFragmentByTag(SELECT_WATERBODY_VIEW_TAG);
            mSpecieListFragment = (FSSpecieListFragment)getSupportFragmentManager().findFragmentByTag(SELECT_SPECIE_VIEW_TAG);
            mMapFragment = (FSMapFragment)getSupportFragmentManager().findFragmentByTag(MAP_VIEW_TAG);
            mDescriptionEntryFragment = (FSBlertCreateEditTextEntryFragment)getSupportFragmentManager().findFragmentByTag(DESCRIPTION_ENTRY_VIEW_TAG);
            mBaitEntryFragment = (FSBlertCreateEditTextEntryFragment)getSupportFragmentManager().findFragmentByTag(BAIT_ENTRY_VIEW_TAG);
            mTitleEntryFragment = (FSBlertCreateEditTextEntryFragment)getSupportFragmentManager().findFragmentByTag(TITLE_ENTRY_VIEW_TAG);

            if (mCameraFragment != null) {
                mActiveFragment = mCameraFragment;
            } else if (mBlertPhotoDetailsFragment != null) {
                mActiveFragment = mBlertPhotoDetailsFragment;
            } else if (mBlertTextDetailsFragment != null) {
                mActiveFragment = mBlertTextDetailsFragment;
            } else if (mRegionListFragment != null) {
                mActiveFragment = mRegionListFragment;
            } else if (mSpecieListFragment != null) {
                mActiveFragment = mSpecieListFragment;
            } else if (mWaterbodyListFragment != null) {
                mActiveFragment = mWaterbodyListFragment;
            } else if (mMapFragment != null) {
                mActiveFragment = mMapFragment;
            } else if (mBaitEntryFragment != null) {
                mActiveFragment = mBaitEntryFragment;
            } else if (mDescriptionEntryFragment != null) {
                mActiveFragment = mDescriptionEntryFragment;
            } else if (mTitleEntryFragment != null) {
                mActiveFragment = mTitleEntryFragment;
            } else {
                // no fragment restored, start again from the first view
                if (isText()) {
                    // Here only isText picks the details form; any other type, including tip,
                    // restarts on the camera view.
                    showBlertDetailsView(false, false);
                } else {
                    showCameraView(false, false, null);
                }
            }
        } else {
            // Fresh launch: a blert to edit takes priority over a shared image, which takes
            // priority over a type string.
            mBlert = getIntent().getParcelableExtra(BLERT);

            String action = getIntent().getAction();
            String type = getIntent().getType();

            Uri newImageUri = null;

            // Copies the blert's stored values so the details form opens prefilled with them.
            if (mBlert != null) {
                mBlertType = mBlert.getBlertType();
                mSelectedDescription = mBlert.getBody();
                mSelectedSecondaryText = mBlert.getSecondaryText();
                mSelectedWaterbody = mBlert.getWaterbody();
                mSelectedSpecie = mBlert.getSpecie();
                mSelectedLatitude = mBlert.getLatitude();
                mSelectedLongitude = mBlert.getLongitude();
                mShareLocation = mBlert.getLocationPublic();
                mHasIntel = mBlert.getHasIntel();
                mIsMuted = mBlert.getIsMuted();
                mForcePopular = mBlert.getForcePopular();
                mLocationType = mBlert.getLocationType();
            } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                // image shared from another app
                newImageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                // A plain create; if the extra is missing, the type stays null and the flow goes
                // to the camera below.
                mBlertType = getIntent().getStringExtra(BLERT_TYPE);
            }

            // Text, tip and every edit skip the camera; for example, editing a photo blert opens
            // its details form directly.
            if (isText() || isTip() || isEdit()) {
                FSObject_Waterbody locale = getIntent().getParcelableExtra(LOCALE);
                // A LOCALE extra always wins. Without one, an edit keeps the blert's own
                // waterbody, while a create sets it to null.
                if (locale != null || !isEdit()) {
                    mSelectedWaterbody = locale;
                }
                showBlertDetailsView(false, false);
            } else {
                // newImageUri is non-null only for a shared image; the camera fragment receives it
                // as its image_url argument.
                showCameraView(false, false, newImageUri);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys must match those read in onCreate. mPhotoUploadId and mSubmitBlertId are not
        // saved; a lost upload is restarted by onStart because mImagePath is set while
        // mSelectedPhoto is null.
        savedInstanceState.putString("imagePath", mImagePath);
        savedInstanceState.putParcelable("waterbody", mSelectedWaterbody);
        savedInstanceState.putParcelable("specie", mSelectedSpecie);
        savedInstanceState.putParcelable("region", mSelectedRegion);
        savedInstanceState.putParcelable("blert", mBlert);
        savedInstanceState.putBoolean("shareLocation", mShareLocation);
        savedInstanceState.putDouble("latitude", mSelectedLatitude);
        savedInstanceState.putDouble("longitude", mSelectedLongitude);
        savedInstanceState.putParcelable("photo", mSelectedPhoto);
        savedInstanceState.putString("description", mSelectedDescription);
        savedInstanceState.putString("bait", mSelectedSecondaryText);
        savedInstanceState.putString("blertType", mBlertType);
        savedInstanceState.putString("locationType", mLocationType);
        savedInstanceState.putBoolean("hasIntel", mHasIntel);
        savedInstanceState.putBoolean("isMuted", mIsMuted);
        savedInstanceState.putBoolean("forcePopular", mForcePopular);
        // The super call also saves the fragment state that onCreate later finds by tag.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // An image was chosen but no photo has come back, for example after onStop dropped the
        // pending request, so the upload is started again.
        if (mImagePath != null && mSelectedPhoto == null) {
            uploadImage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops listening for the pending upload and clears its id; this unblocks submitBlert and
        // leaves onStart to resend the image.
        FSWebAPIServiceHelper.getInstance().removeListener(this, mPhotoUploadId);
        mPhotoUploadId = null;
    }

    // --------------------------------------------------------------------------------------------
    // View Controller State
    //

    private boolean isCameraVisible() {
        boolean result = false;

        // An identity test, so a camera fragment that exists but has been replaced does not count
        // as visible.
        if (mCameraFragment == mActiveFragment) {
            // fragment is being shown.. do checks
            result = true;
        }
        return result;
    }

    private boolean isBlertDetailsVisible() {
        boolean result = false;

        // Either details form counts; which one is used depends on the blert type.
        if ((mBlertPhotoDetailsFragment == mActiveFragment) || (mBlertTextDetailsFragment == mActiveFragment)) {
            result = true;
        }
        return result;
    }

    private boolean isRegionListVisible() {
        boolean result = false;

        if (mRegionListFragment == mActiveFragment) {
            // fragment is being shown.. do checks
            result = true;
        }
        return result;
    }

    private boolean isSpecieListVisible() {
        boolean result = false;

        if (mSpecieListFragment == mActiveFragment) {
            // fragment is being shown.. do checks
            result = true;
        }
        return result;
    }

    private boolean isWaterbodyListVisible() {
        boolean result = false;

        if (mWaterbodyListFragment == mActiveFragment) {
            // fragment is being shown.. do checks
            result = true;
        }
        return result;
    }

    private boolean isMapVisible() {
        boolean result = false;

        if (mMapFragment == mActiveFragment) {
            // fragment is being shown.. do checks
            result = true;
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------
    // Action Bar
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        super.onCreateOptionsMenu(menu);

        // Cleared first so mSubmitMenu never points at an item from a menu built for a different
        // view.
        mSubmitMenu = null;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The title and items follow mActiveFragment; each show method sets it and then calls
            // invalidateOptionsMenu, which makes this method run again.
            if (isCameraVisible()) {
                // fragment is being shown.. do checks
                actionBar.setTitle(getResources().getString(R.string.take_picture));
            } else if (isBlertDetailsVisible()) {
                // Only the details view gets the submit item, which setLoading swaps for a
                // progress view during a request.
                getMenuInflater().inflate(R.menu.action_bar_menu_submit, menu);
                mSubmitMenu = menu.findItem(R.id.ab_menu_submit);
                actionBar.setTitle(getResources().getString(R.string.blert_details));
            } else if (isRegionListVisible()) {
                actionBar.setTitle(getResources().getString(R.string.select_region));
            } else if (isSpecieListVisible()) {
                actionBar.setTitle(getResources().getString(R.string.select_specie));
            } else if (isWaterbodyListVisible()) {
                actionBar.setTitle(getResources().getString(R.string.select_water_location));
            } else if (isMapVisible()) {
                actionBar.setTitle(getResources().getString(R.string.select_location));
                // The done item is handled in onOptionsItemSelected as a back press.
                getMenuInflater().inflate(R.menu.action_bar_menu_done, menu);
            } else { // no title
                // The text entry views reach this branch: the title is empty, and returning false
                // tells the framework not to show the menu.
                actionBar.setTitle("");
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == R.id.ab_menu_submit) {
            submitBlert();
        } else if (itemId == R.id.ab_menu_done) {
            if (isMapVisible()) {
                // Leaving the map goes through onBackPressed, whose last branch rebuilds the
                // details form from the coordinates stored by FSMapFragment_userSelectedLatLong.
                onBackPressed();
            } else { // should never reach here
                result = false;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // --------------------------------------------------------------------------------------------
    // Loading
    //

    private void setLoading(boolean loading) {
        // Turning loading on swaps the submit item for a spinner and disables both details forms;
        // turning it off reverses this. Both fragment fields are checked because either may be the
        // one in use.
        if (mSubmitMenu != null) {
            if (loading) {
                mSubmitMenu.setActionView(R.layout.action_bar_view_progress);
            } else {
                mSubmitMenu.setActionView(null);
            }
        }

        if (mBlertPhotoDetailsFragment != null) {
            mBlertPhotoDetailsFragment.setEnabled(!loading);
        }

        if (mBlertTextDetailsFragment != null) {
            mBlertTextDetailsFragment.setEnabled(!loading);
        }
    }

    // --------------------------------------------------------------------------------------------
    // View Transitions
    //

    private void showBlertDetailsView(boolean animate, boolean isGoingBack) {

        // A fresh fragment is built and seeded from the fields each time, so values picked in the
        // list, map or entry views appear in the form. Text and tip use the text form, which takes
        // no coordinates, sharing flag or location type.
        if (isText() || isTip()) {
            mBlertTextDetailsFragment = new FSBlertCreateEditTextBlert2_3Fragment();
            Bundle args = FSBlertCreateEditTextBlert2_3Fragment.createArguments(
                            mSelectedDescription,
                            mSelectedSecondaryText, mSelectedWaterbody,
                            mSelectedSpecie, mHasIntel,
                            mIsMuted, mForcePopular, isEdit());
            mBlertTextDetailsFragment.setArguments(args);
            // Set before invalidateOptionsMenu so the menu rebuild reads the new view.
            mActiveFragment = mBlertTextDetailsFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mBlertTextDetailsFragment, BLERT_TEXT_DETAILS_VIEW_TAG);
        } else {
            // Photo and null types use the photo form, which also receives the coordinates,
            // location sharing flag and location type.
            mBlertPhotoDetailsFragment = new FSBlertCreateEditPhotoBlert2_3Fragment();
            Bundle args = FSBlertCreateEditPhotoBlert2_3Fragment.createArguments(
                    mSelectedDescription,
                    mSelectedSecondaryText, mSelectedWaterbody,
                    mSelectedSpecie, mSelectedLatitude,
                    mSelectedLongitude, mShareLocation,
                    mHasIntel, mIsMuted, mForcePopular, mLocationType, isEdit());
            mBlertPhotoDetailsFragment.setArguments(args);
            mActiveFragment = mBlertPhotoDetailsFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mBlertPhotoDetailsFragment, BLERT_PHOTO_DETAILS_VIEW_TAG);
        }
    }

    /**
     * Copies the form's current values into the fields before another view replaces it, and again
     * before submitting. It reads whichever details reference is non-null, checking the photo form
     * first. The text form supplies only its three flags; its text, species and waterbody reach
     * the fields through the entry and list callbacks.
     */
    private void storeBlertDetails() {
        if (mBlertPhotoDetailsFragment != null) {
            /*
            Store all the data from the blert into the parent
            * */
            mSelectedDescription = mBlertPhotoDetailsFragment.getDescription();
            mSelectedSecondaryText = mBlertPhotoDetailsFragment.getBait();
            mSelectedWaterbody = mBlertPhotoDetailsFragment.getLocale();
            mSelectedSpecie = mBlertPhotoDetailsFragment.getSpecie();
            mSelectedLatitude = mBlertPhotoDetailsFragment.getLatitude();
            mSelectedLongitude = mBlertPhotoDetailsFragment.getLongitude();
            mShareLocation = mBlertPhotoDetailsFragment.getSharedLocation();
            mHasIntel = mBlertPhotoDetailsFragment.getHasIntel();
            mIsMuted = mBlertPhotoDetailsFragment.getIsMuted();
            mForcePopular = mBlertPhotoDetailsFragment.getForcePopular();
            mLocationType = mBlertPhotoDetailsFragment.getLocationType();
        } else if (mBlertTextDetailsFragment != null) {
            /*
            Store the flags from the blert into the parent
            * */
            mHasIntel = mBlertTextDetailsFragment.getHasIntel();
            mIsMuted = mBlertTextDetailsFragment.getIsMuted();
            mForcePopular = mBlertTextDetailsFragment.getForcePopular();
        }
    }

    private void showWaterbodyListView(boolean animate, boolean isGoingBack) {
        // Does nothing for tips; otherwise the list receives the chosen region as its argument.
        if (!isTip()) {
            mWaterbodyListFragment = new FSWaterbodyListFragment();
            Bundle args = new Bundle();
            args.putParcelable("region", mSelectedRegion);
            args.putBoolean("should_show_silver", true);
            mWaterbodyListFragment.setArguments(args);
            mActiveFragment = mWaterbodyListFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mWaterbodyListFragment, SELECT_WATERBODY_VIEW_TAG);
        }
    }

    private void showCameraView(boolean animate, boolean isGoingBack, Uri newImage) {
            // Arguments are attached only for a shared image; otherwise the camera fragment gets
            // none.
            mCameraFragment = new FSCameraFragment();
            if (newImage != null) {
                Bundle args = new Bundle();
                args.putParcelable("image_url", newImage);
                mCameraFragment.setArguments(args);
            }
            mActiveFragment = mCameraFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mCameraFragment, CAMERA_VIEW_TAG);

    }

    private void showMapView(boolean animate, boolean isGoingBack) {
        // Unlike the other views, the map fragment is reused rather than rebuilt, and its initial
        // position is set again on each visit.
        if (mMapFragment == null) {
            mMapFragment = new FSMapFragment();
        }

        /*
        * Start the map at the stored latitude/longitude, or else at the selected locale
        * */

        if (mSelectedLatitude != 0.0 && mSelectedLongitude != 0.0) {
            mMapFragment.setInitialLatLng(mSelectedLatitude, mSelectedLongitude);
        } else if (mSelectedWaterbody != null) {
            mMapFragment.setInitialLatLng(mSelectedWaterbody.getLatitude(),
                    mSelectedWaterbody.getLongitude());
        }

        // Pin positions reach the activity through FSMapFragment_userSelectedLatLong, which stores
        // them without leaving the map.
        mMapFragment.setCanMovePin(true);
        mMapFragment.setIsPinBlue(true);
        mActiveFragment = mMapFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mMapFragment, MAP_VIEW_TAG);
    }

    private void showRegionListView(boolean animate, boolean isGoingBack) {
        // Does nothing for tips, so for a tip the locale button saves the form but keeps the
        // current view.
        if (!isTip()) {
            mRegionListFragment = new FSRegionListFragment();
            Bundle args = new Bundle();
            args.putParcelable("selected_region", mSelectedRegion);
            args.putBoolean("should_show_silver", true);
            mRegionListFragment.setArguments(args);
            mActiveFragment = mRegionListFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mRegionListFragment, SELECT_REGION_VIEW_TAG);
        }
    }

    private void showSpecieListView(boolean animate, boolean isGoingBack) {
        // Receives the current species as its selection, so reopening the list shows the earlier
        // choice.
        mSpecieListFragment = new FSSpecieListFragment();
        Bundle args = new Bundle();
        args.putParcelable("selected_specie", mSelectedSpecie);
        args.putBoolean("should_show_silver", true);
        mSpecieListFragment.setArguments(args);
        mActiveFragment = mSpecieListFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mSpecieListFragment, SELECT_SPECIE_VIEW_TAG);
    }

    private void showDescriptionEntryView(boolean animate, boolean isGoingBack) {
        mDescriptionEntryFragment = new FSBlertCreateEditTextEntryFragment();
        // Seeded with the stored description, so reopening the entry shows the text entered
        // before.
        Bundle args = FSBlertCreateEditTextEntryFragment.createArguments(getResources().getString(R.string.blert_hunting_comment), mSelectedDescription, 400);
        mDescriptionEntryFragment.setArguments(args);
        mActiveFragment = mDescriptionEntryFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mDescriptionEntryFragment, DESCRIPTION_ENTRY_VIEW_TAG);
    }

    private void showBaitEntryView(boolean animate, boolean isGoingBack) {
        mBaitEntryFragment = new FSBlertCreateEditTextEntryFragment();
        // The bait and title entries both read and write mSelectedSecondaryText, so they share one
        // value.
        Bundle args = FSBlertCreateEditTextEntryFragment.createArguments(
                getResources().getString(R.string.enter_bait_weapon),
                mSelectedSecondaryText, 200);
        mBaitEntryFragment.setArguments(args);
        mActiveFragment = mBaitEntryFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mBaitEntryFragment, BAIT_ENTRY_VIEW_TAG);
    }

    private void showTitleEntryView(boolean animate, boolean isGoingBack) {
        mTitleEntryFragment = new FSBlertCreateEditTextEntryFragment();
        // Seeded from mSelectedSecondaryText, the same field the bait entry uses.
        Bundle args = FSBlertCreateEditTextEntryFragment.createArguments(
                getResources().getString(R.string.title),
                mSelectedSecondaryText, 200);
        mTitleEntryFragment.setArguments(args);
        mActiveFragment = mTitleEntryFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mTitleEntryFragment, TITLE_ENTRY_VIEW_TAG);
    }

    /**
     * Replaces the container's fragment with the given one under its tag. No back-stack entry is
     * added, so onBackPressed decides every backward step itself.
     */
    public void viewTransition(boolean animated, boolean isGoingBack, Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // slide in from the right going forward, from the left going back
        if (animated) {
            if (!isGoingBack) {
                ft.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
            } else {
                ft.setCustomAnimations(R.anim.anim_enter_from_left, R.anim.anim_leave_to_right);
            }
        }

        ft.replace(R.id.create_account_main_frag_container, fragment, tag);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back navigation works as follows. The details form finishes for text, tip or edit, and
        // otherwise returns to the camera. The waterbody list goes to the region list, and the
        // camera finishes. Every other view (region and species lists, map, entry views) returns
        // to a rebuilt details form. Text typed in an entry view is kept only through Done.
        if (isBlertDetailsVisible()) {
            if (isText() || isTip() || isEdit()) {
                finish();
            } else {
                showCameraView(true, true, null);
            }
        } else if (isWaterbodyListVisible()) {
            showRegionListView(true, true);
        } else if (isCameraVisible()) {
            finish();
        } else {
            showBlertDetailsView(true, true);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Photo upload
    //

    public void uploadImage() {
        // Reads the whole file into memory and sends it; the returned request id lets dataReceived
        // match the reply.
        if (mImagePath != null) {
            int result = 0;
            File file = new File(mImagePath);
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                // A single read call; result stays 0 if the file cannot be opened, and an empty
                // file returns -1, so both cases skip the upload.
                result = buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bytes = null;
            } catch (IOException e) {
                e.printStackTrace();
                bytes = null;
            }

            if (result > 0) { // If it read at least one byte

                // Overwrites any earlier upload id, so only the reply to the latest request is
                // matched in dataReceived.
                mPhotoUploadId = FSWebAPIServiceHelper.getInstance().createBlertPhoto(this, bytes, new Date(), true);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Blert Submission
    //

    public void submitBlert() {

        // Waiting for the upload means a create is not sent with a photo id of -1 while the
        // picture is still on its way; the user is asked to retry instead.
        if (mPhotoUploadId != null) {
            Toast toast = Toast.makeText(this, "A photo upload operation is still in progress. Please try again in a few seconds...", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The spinner starts first, then the form's current values are pulled into the fields
            // that the request is built from.
            setLoading(true);
            storeBlertDetails();
            // Four requests are possible: create or update, each as a tip or a blert. Creates send
            // the photo id or -1. Updates send the edited blert's id and the three flags instead.
            // A missing waterbody or species is sent as -1.
            if (isCreate()) {
                if (isTip()) {
                    mSubmitBlertId = FSWebAPIServiceHelper.getInstance().createLocaleTip(this, mSelectedDescription, mSelectedSecondaryText, mLocationType, 0, mSelectedWaterbody != null ? mSelectedWaterbody.getId() : -1, mSelectedSpecie != null ? mSelectedSpecie.getId() : -1, mSelectedLatitude, mSelectedLongitude, mShareLocation, mSelectedPhoto != null ? mSelectedPhoto.getId() : -1, true);
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.creating_blert), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    mSubmitBlertId = FSWebAPIServiceHelper.getInstance().createBlert(this, mSelectedDescription, mSelectedSecondaryText, mBlertType, mLocationType, 0, mSelectedWaterbody != null ? mSelectedWaterbody.getId() : -1, mSelectedSpecie != null ? mSelectedSpecie.getId() : -1, mSelectedLatitude, mSelectedLongitude, mShareLocation, mSelectedPhoto != null ? mSelectedPhoto.getId() : -1, true);
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.creating_blert), Toast.LENGTH_SHORT);
                    toast.show();
                }

            } else {
                if (isTip()) {
                    mSubmitBlertId = FSWebAPIServiceHelper.getInstance().updateLocaleTip(this, mBlert.getId(), mSelectedDescription, mSelectedSecondaryText, mLocationType, 0, mSelectedWaterbody != null ? mSelectedWaterbody.getId() : -1, mSelectedSpecie != null ? mSelectedSpecie.getId() : -1, mSelectedLatitude, mSelectedLongitude, mShareLocation, mHasIntel, mIsMuted, mForcePopular, true);
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.updating_blert), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    mSubmitBlertId = FSWebAPIServiceHelper.getInstance().updateBlert(this, mBlert.getId(), mSelectedDescription, mSelectedSecondaryText, mBlertType, mLocationType, 0, mSelectedWaterbody != null ? mSelectedWaterbody.getId() : -1, mSelectedSpecie != null ? mSelectedSpecie.getId() : -1, mSelectedLatitude, mSelectedLongitude, mShareLocation, mHasIntel, mIsMuted, mForcePopular, true);
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.updating_blert), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Fragment Interface
    //

    @Override
    public void FSCameraFragment_userDidSelectPhoto(String imagePath) {
        // The upload starts before the details form opens; submitBlert stays blocked until its
        // reply clears mPhotoUploadId.
        mImagePath = imagePath;
        uploadImage();
        showBlertDetailsView(true, false);
    }

    @Override
    public void FSWaterbodyListFragment_userDidSelectWaterbody(FSObject_Waterbody waterbody) {
        // isGoingBack is true, so the details form slides in from the left, as on a back step.
        mSelectedWaterbody = waterbody;
        showBlertDetailsView(true, true);
    }

    @Override
    public void FSRegionListFragment_userDidSelectRegion(FSObject_Region region) {
        mSelectedRegion = region;
        // The region choice leads forward to the waterbody list, which then returns to details.
        showWaterbodyListView(true, false);
    }

    @Override
    public void FSSpecieListFragment_userDidSelectSpecie(FSObject_Specie specie) {
        mSelectedSpecie = specie;
        showBlertDetailsView(true, true);
    }

    @Override
    public void FSMapFragment_userSelectedLatLong(double latitude, double longitude) {
        // Stored without leaving the map; the done item or back then returns to details with these
        // coordinates.
        mSelectedLatitude = latitude;
        mSelectedLongitude = longitude;
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedSpecieButton() {
        // Each form button first saves the form, so its values survive the form being replaced and
        // later rebuilt from the fields.
        storeBlertDetails();
        showSpecieListView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedLocaleButton() {
        storeBlertDetails();
        showRegionListView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedMapButton() {
        storeBlertDetails();
        showMapView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedBaitButton() {
        storeBlertDetails();
        showBaitEntryView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedDescriptionButton() {
        storeBlertDetails();
        showDescriptionEntryView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedSpecieButton() {
        storeBlertDetails();
        showSpecieListView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedLocaleButton() {
        storeBlertDetails();
        showRegionListView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedTitleButton() {
        storeBlertDetails();
        showTitleEntryView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedDescriptionButton() {
        storeBlertDetails();
        showDescriptionEntryView(true, false);
    }

    @Override
    public void FSBlertTextEntryFragment_userPressedDone(FSBlertCreateEditTextEntryFragment caller) {
        // The caller is identified by instance, and only the matching field is updated.
        if (caller == mBaitEntryFragment) {
            mSelectedSecondaryText = mBaitEntryFragment.getText();
        } else if (caller == mTitleEntryFragment) {
            mSelectedSecondaryText = mTitleEntryFragment.getText();
        } else if (caller == mDescriptionEntryFragment) {
            mSelectedDescription = mDescriptionEntryFragment.getText();

            // For text blerts, a screenshot of the entry view becomes the image path and is
            // uploaded, so the text blert also gets a photo.
            if (isText()) {
                mImagePath = mDescriptionEntryFragment.takeScreenShot();
                uploadImage();
            }
        }
        // Returns to details, rebuilt from fields that now include the entered text.
        showBlertDetailsView(true, true);
    }

    // --------------------------------------------------------------------------------------------
    // Webservice interface required functions
    //

    @Override
    public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
        // Replies are told apart by request id, and any other id is ignored. Each cast relies on
        // the response type matching the request that the id belongs to.
        if (id.equals(mPhotoUploadId)) {
            FSResponse_Photo photoResponse = (FSResponse_Photo) response;

            // Only a success result is examined further; in every case the id is cleared below.
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                FSObject_Photo photo = photoResponse.getPhoto();

                if (photo != null) {
                    mSelectedPhoto = photo;
                } else {
                    CharSequence text = getResources().getString(R.string.photo_upload_error);
                    int duration = Toast.LENGTH_LONG;

                    FSResponse_Error error = response.getError();
                    // The server's title and description replace the generic message only when the
                    // error and both strings are present, giving for example "Title: Description".
                    if (error != null && error.getTitle() != null && error.getDescription() != null) {
                        text = error.getTitle() + ": " + error.getDescription();
                    }

                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            }

            // Cleared whatever the outcome, which unblocks submitBlert.
            mPhotoUploadId = null;
        } else if (id.equals(mSubmitBlertId)) {
            FSResponse_Blert blertResponse = (FSResponse_Blert) response;
            // The form is re-enabled before the result is examined, so a failed submit can be sent
            // again.
            setLoading(false);

            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                FSObject_Blert responseBlert = blertResponse.getBlert();
                if (responseBlert != null) {
                    // Hands the returned blert to the shared FSObjectManager before the activity
                    // finishes.
                    FSObjectManager.getInstance().updateBlert(responseBlert);

                    CharSequence text;
                    // isCreate still reflects how the screen was launched, because mBlert is never
                    // replaced by the response.
                    if (isCreate()) {
                        text = getResources().getString(R.string.blert_created);
                    } else {
                        text = getResources().getString(R.string.blert_updated);
                    }
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();

                    finish();
                } else {
                    CharSequence text = getResources().getString(R.string.blert_creation_error);
                    int duration = Toast.LENGTH_LONG;

                    FSResponse_Error error = response.getError();
                    if (error != null && error.getTitle() != null && error.getDescription() != null) {
                        text = error.getTitle() + ": " + error.getDescription();
                    }

                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            }

            // Cleared after any reply to the submit request, so a later submit starts a new
            // request.
            mSubmitBlertId = null;
        }
    }
}
