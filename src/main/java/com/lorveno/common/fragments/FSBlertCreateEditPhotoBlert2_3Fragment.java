/*
 * Holds the form state for creating or editing a photo post: description, bait, species,
 * waterbody, coordinates, a three-way location sharing state, a location type and moderator flags.
 * Values come from createArguments through the fragment arguments, or from the saved-instance
 * bundle. onCreateView shows them, button taps change them, and the host reads them back through
 * the getters. Taps on the locale, specie, bait, description and map buttons are forwarded to the
 * host activity through the nested interface. A child map fragment is centered on the stored
 * coordinates, the waterbody or a wide default, and a GPS helper started in onStart fills in
 * coordinates when none are stored.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSGPSHelper;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSBlertCreateEditPhotoBlert2_3Fragment extends Fragment implements FSGPSHelper.FSGPSHelperDelegate
{
    /**
     * Values of mSharedState. None makes the latitude and longitude getters return 0.0 and blocks
     * the map button, and Public is the only state for which getSharedLocation is true. The
     * bundles use -1 to mean that no state was stored.
     */
    public static final int kSharedStateNone = 0;
    public static final int kSharedStatePrivate = 1;
    public static final int kSharedStatePublic = 2;


    /**
     * Set in onAttach by casting the activity, so an activity that does not implement the
     * interface makes that cast throw ClassCastException.
     */
    private FSCreateEditPhotoBlert2_3FragmentInterface mDelegate;

    protected String mDescription;
    protected String mBait;
    /**
     * Expected to hold "not specified", "bank" or "boat". Any other string leaves every location
     * type button unhighlighted in updateLocationType.
     */
    protected String mLocationType;
    protected FSObject_Specie mSpecie;
    protected FSObject_Waterbody mLocale;
    /**
     * A value of 0.0 is read as "no location": setSharedState and setMap treat either coordinate
     * being zero as missing, and initializeMap asks for GPS only when both are zero.
     */
    protected double mLatitude;
    protected double mLongitude;
    /**
     * Holds one of the kSharedState constants. It is -1 only briefly in the restore paths, until
     * setSharedState replaces it.
     */
    protected int mSharedState;
    private boolean mHasIntel = false;
    private boolean mIsMuted = false;
    private boolean mForcePopular = false;
    private boolean mIsEdit = false;
    /**
     * Not saved in the bundle; onCreateView computes it again each time from the sport string
     * resource.
     */
    private boolean mIsHunting = false;

    /**
     * Created once in the first onStart and stopped in each onStop. The same object is reused when
     * the fragment starts again.
     */
    private FSGPSHelper mGPSHelper;

    private SupportMapFragment mMapFragment = null;
    /**
     * Fetched from mMapFragment in each onResume. It stays null while the map is unavailable, and
     * setMap then does nothing.
     */
    private GoogleMap mMap = null;

    /**
     * All buttons and checkboxes are null until onCreateView runs. updateSharedState and
     * updateLocationType check for this, but setEnabled does not, so it must only be called after
     * the view exists.
     */
    protected Button btnLocale;
    protected Button btnSpecie;
    protected Button btnBait;
    protected Button btnDescription;
    protected Button btnMap;
    protected Button btnSharedNone;
    protected Button btnSharedPrivate;
    protected Button btnSharedPublic;
    protected CheckBox mChkSelectHasIntel = null;
    protected CheckBox mChkSelectMuted = null;
    protected CheckBox mChkSelectForcePopular = null;
    protected LinearLayout mModeratorSettingsContainer = null;

    protected Button btnLocationTypeNone;
    protected Button btnLocationTypeBank;
    protected Button btnLocationTypeBoat;
    protected LinearLayout mLocationTypeContainer = null;

    /**
     * Must be implemented by the host activity. Each method runs when its matching button is
     * tapped, and the map method only runs when sharing is not None.
     */
    public interface FSCreateEditPhotoBlert2_3FragmentInterface
    {
        public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedLocaleButton();
        public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedSpecieButton();
        public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedBaitButton();
        public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedDescriptionButton();
        public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedMapButton();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Uses getActivity() rather than the parameter, and the result is kept for the fragment's
        // lifetime.
        mDelegate = (FSCreateEditPhotoBlert2_3FragmentInterface)getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Get a handle to the Map Fragment
        FragmentManager fm = getChildFragmentManager();
        // Looks the map fragment up by tag so that a child fragment restored after recreation is
        // reused and no second one is added. onResume depends on mMapFragment being set here, and
        // this method runs before onResume.
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.blert_create_map, mMapFragment, "map_fragment");
            ft.commit();
        }
    }

    /**
     * The keys written here must match the ones read in onCreate. Only the sharedLocation boolean
     * is written, never "sharedState", so onCreate finds -1 for the state and derives it from the
     * boolean and the coordinates.
     */
    public static Bundle createArguments(String description, String bait, FSObject_Waterbody as_waterbody, FSObject_Specie as_specie, double latitude, double longitude, boolean sharedLocation, boolean hasIntel, boolean isMuted, boolean forcePopular, String locationType, boolean isEdit)
    {
        Bundle arguments = new Bundle();
        arguments.putString("description", description);
        arguments.putString("bait", bait);
        arguments.putParcelable("locale", as_waterbody);
        arguments.putParcelable("specie", as_specie);
        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putBoolean("sharedLocation", sharedLocation);
        arguments.putBoolean("hasIntel", hasIntel);
        arguments.putBoolean("isMuted", isMuted);
        arguments.putBoolean("forcePopular", forcePopular);
        arguments.putString("locationType", locationType);
        arguments.putBoolean("isEdit", isEdit);

        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The saved bundle takes priority over the arguments. It is written by onSaveInstanceState
        // and already contains an explicit sharedState.
        Bundle arguments = savedInstanceState;
        if (arguments == null) {
            // newly created fragment
            arguments = getArguments();
        }

        if (arguments != null) {
            mDescription = arguments.getString("description");
            mBait = arguments.getString("bait");
            mSpecie = arguments.getParcelable("specie");
            mLocale = arguments.getParcelable("locale");
            mLatitude = arguments.getDouble("latitude");
            mLongitude = arguments.getDouble("longitude");
            // The default of -1 marks the state as absent. For example, an arguments bundle from
            // createArguments yields -1, while a saved bundle yields 0, 1 or 2.
            mSharedState = arguments.getInt("sharedState", -1);
            mHasIntel = arguments.getBoolean("hasIntel");
            mIsMuted = arguments.getBoolean("isMuted");
            mForcePopular = arguments.getBoolean("forcePopular");

            // setSharedState reads mLatitude and mLongitude, so the coordinates have to be loaded
            // before this point. Example: sharedLocation false, latitude 44.9 and longitude -93.2
            // gives Private, but longitude 0.0 gives None.
            if (mSharedState == -1) {
                boolean sharedLocation = arguments.getBoolean("sharedLocation");
                setSharedState(sharedLocation);
            }

            mLocationType = arguments.getString("locationType");
            if (mLocationType == null) {
                mLocationType = "not specified";
            }

            // The buttons do not exist yet during onCreate, so this returns at its null check.
            // onStart applies the highlight again once the view is built.
            updateLocationType();

            mIsEdit = arguments.getBoolean("isEdit");
        }
        else {
            mDescription = null;
            mBait = null;
            mSpecie = null;
            mLocale = null;
            mLatitude = 0.0;
            mLongitude = 0.0;
            mSharedState = kSharedStatePublic;
            mLocationType = "not specified";
            mIsEdit = false;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        // Runs after onCreateView, so this load happens after the checkboxes and text views were
        // filled from the values onCreate read. updateLocationType can repaint here because the
        // buttons now exist.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mDescription = savedInstanceState.getString("description");
            mBait = savedInstanceState.getString("bait");
            mSpecie = savedInstanceState.getParcelable("specie");
            mLocale = savedInstanceState.getParcelable("locale");
            mLatitude = savedInstanceState.getDouble("latitude");
            mLongitude = savedInstanceState.getDouble("longitude");
            mSharedState = savedInstanceState.getInt("sharedState", -1);
            mHasIntel = savedInstanceState.getBoolean("hasIntel");
            mIsMuted = savedInstanceState.getBoolean("isMuted");
            mForcePopular = savedInstanceState.getBoolean("forcePopular");

            // Only matters if the bundle lacks a sharedState, since onSaveInstanceState always
            // writes one.
            if (mSharedState == -1) {
                boolean sharedLocation = savedInstanceState.getBoolean("sharedLocation");
                setSharedState(sharedLocation);
            }

            mLocationType = savedInstanceState.getString("locationType");
            if (mLocationType == null) {
                mLocationType = "not specified";
            }

            updateLocationType();

            mIsEdit = savedInstanceState.getBoolean("isEdit");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The state is stored as an explicit int, and no sharedLocation key is written, so a
        // restore never falls back to the boolean derivation.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("description", mDescription);
        savedInstanceState.putString("bait", mBait);
        savedInstanceState.putParcelable("specie", mSpecie);
        savedInstanceState.putParcelable("locale", mLocale);
        savedInstanceState.putDouble("latitude", mLatitude);
        savedInstanceState.putDouble("longitude", mLongitude);
        savedInstanceState.putInt("sharedState", mSharedState);
        savedInstanceState.putBoolean("hasIntel", mHasIntel);
        savedInstanceState.putBoolean("isMuted", mIsMuted);
        savedInstanceState.putBoolean("forcePopular", mForcePopular);
        savedInstanceState.putString("locationType", mLocationType);
        savedInstanceState.putBoolean("isEdit", mIsEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.blert_create_photo_fragment_2_3, container, false);
        // Returning null gives the fragment no view. Every later view access assumes the inflate
        // succeeded.
        if (rootView == null) {
            return null;
        }

        // Figure out what type of content
        mIsHunting = getResources().getString(R.string.sport).equals("hunting");

        // Configure the specie icon
        ImageView imgSpecieIcon = (ImageView)rootView.findViewById(R.id.blert_create_photo_specie_icon);
        if (mIsHunting) {
            imgSpecieIcon.setImageResource(R.drawable.icon_deer_black);
        }

        // Configure the selection buttons
        btnLocale = (Button)rootView.findViewById(R.id.blert_create_btn_selected_body_of_water);
        btnLocale.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDelegate != null) {
                    mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedLocaleButton();
                }
            }
        });

        btnSpecie = (Button)rootView.findViewById(R.id.blert_create_btn_selected_specie);
        btnSpecie.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDelegate != null) {
                    mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedSpecieButton();
                }
            }
        });

        btnBait = (Button)rootView.findViewById(R.id.blert_create_btn_selected_bait);
        btnBait.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDelegate != null) {
                    mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedBaitButton();
                }
            }
        });

        btnDescription = (Button)rootView.findViewById(R.id.blert_create_btn_selected_description);
        btnDescription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDelegate != null) {
                    mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedDescriptionButton();
                }
            }
        });

        btnMap = (Button)rootView.findViewById(R.id.blert_create_btn_selected_map);
        btnMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While sharing is None, a tap on the map button does nothing.
                if ((mDelegate != null) && (mSharedState != kSharedStateNone)) {
                    mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedMapButton();
                }
            }
        });

        btnSharedNone = (Button)rootView.findViewById(R.id.blert_create_btn_selected_map_none);
        btnSharedNone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each sharing button sets the state and then repaints all three buttons and
                // recenters the map through updateSharedState.
                mSharedState = kSharedStateNone;
                updateSharedState();
            }
        });

        btnSharedPrivate = (Button)rootView.findViewById(R.id.blert_create_btn_selected_map_private);
        btnSharedPrivate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSharedState = kSharedStatePrivate;
                updateSharedState();
            }
        });

        btnSharedPublic = (Button)rootView.findViewById(R.id.blert_create_btn_selected_map_shared);
        // INVISIBLE keeps the button's layout space. Hiding it does not change mSharedState, so a
        // Public state loaded from arguments or saved state stays in effect.
        if (mIsHunting) {
            // Don't show the public option as an option when hunting.
            btnSharedPublic.setVisibility(View.INVISIBLE);
        }
        btnSharedPublic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSharedState = kSharedStatePublic;
                updateSharedState();
            }
        });

        mLocationTypeContainer = (LinearLayout)rootView.findViewById(R.id.blert_create_btn_selected_location);
        // GONE removes the row from the layout. mLocationType is still saved and returned by
        // getLocationType.
        if (mIsHunting) {
            // Don't show the location type when hunting.
            mLocationTypeContainer.setVisibility(View.GONE);
        }
        else {
            mLocationTypeContainer.setVisibility(View.VISIBLE);
        }

        btnLocationTypeNone = (Button)rootView.findViewById(R.id.blert_create_btn_selected_location_none);
        btnLocationTypeNone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The strings set here must match the comparisons in updateLocationType.
                mLocationType = "not specified";
                updateLocationType();
            }
        });

        btnLocationTypeBank = (Button)rootView.findViewById(R.id.blert_create_btn_selected_location_bank);
        btnLocationTypeBank.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mLocationType = "bank";
                updateLocationType();
            }
        });

        btnLocationTypeBoat = (Button)rootView.findViewById(R.id.blert_create_btn_selected_location_boat);
        btnLocationTypeBoat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mLocationType = "boat";
                updateLocationType();
            }
        });

        // Show the current selections
        TextView txtLocaleDefault = (TextView)rootView.findViewById(R.id.blert_create_photo_body_of_water_default);
        TextView txtLocale = (TextView)rootView.findViewById(R.id.blert_create_photo_body_of_water);
        // Each field has a placeholder view and a value view, and exactly one of the pair stays
        // visible.
        if (mLocale != null) {
            txtLocaleDefault.setVisibility(View.GONE);
            // Produces the name, a line break, three spaces and then the state, for example
            // "Lake\n   WI".
            txtLocale.setText(String.format("%s\n   %s", mLocale.getName(), mLocale.getState()));
        }
        else {
            txtLocale.setVisibility(View.GONE);
        }

        TextView txtSpecieDefault = (TextView)rootView.findViewById(R.id.blert_create_photo_specie_default);
        TextView txtSpecie = (TextView)rootView.findViewById(R.id.blert_create_photo_specie);
        if (mSpecie != null) {
            txtSpecieDefault.setVisibility(View.GONE);
            txtSpecie.setText(mSpecie.getName());
        }
        else {
            txtSpecie.setVisibility(View.GONE);
        }

        TextView txtBaitDefault = (TextView)rootView.findViewById(R.id.blert_create_photo_bait_default);
        TextView txtBait = (TextView)rootView.findViewById(R.id.blert_create_photo_bait);
        // Empty bait text counts as unset and shows the placeholder, the same as null. The
        // description below works the same way.
        if ((mBait != null) && (mBait.length() > 0)) {
            txtBaitDefault.setVisibility(View.GONE);
            txtBait.setText(mBait);
        }
        else {
            txtBait.setVisibility(View.GONE);
        }

        TextView txtDescriptionDefault = (TextView)rootView.findViewById(R.id.blert_create_description_default);
        TextView txtDescription = (TextView)rootView.findViewById(R.id.blert_create_description);
        if ((mDescription != null) && (mDescription.length() > 0)) {
            txtDescriptionDefault.setVisibility(View.GONE);
            txtDescription.setText(mDescription);
        }
        else {
            txtDescription.setVisibility(View.GONE);
        }

        // Moderator settings
        mModeratorSettingsContainer = (LinearLayout)rootView.findViewById(R.id.blert_create_moderator_container);
        mChkSelectMuted = (CheckBox)rootView.findViewById(R.id.blert_create_muted);
        // Click listeners copy the checkbox value into the field when the user taps. Calling
        // setChecked from code does not fire them, so the setup calls below do not trigger these.
        mChkSelectMuted.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mIsMuted = mChkSelectMuted.isChecked();
            }
        });

        mChkSelectHasIntel = (CheckBox)rootView.findViewById(R.id.blert_create_has_intel);
        mChkSelectHasIntel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mHasIntel = mChkSelectHasIntel.isChecked();
            }
        });

        mChkSelectForcePopular = (CheckBox)rootView.findViewById(R.id.blert_create_force_popular);
        mChkSelectForcePopular.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mForcePopular = mChkSelectForcePopular.isChecked();
            }
        });

        // Ensure moderator settings are initialized properly.
        mChkSelectMuted.setChecked(mIsMuted);
        mChkSelectForcePopular.setChecked(mForcePopular);
        mChkSelectHasIntel.setChecked(mHasIntel);

        // Shown only when the signed-in user is a moderator and an existing post is being edited.
        if (FSAuthController.getInstance().isModerator() && mIsEdit) {
            mModeratorSettingsContainer.setVisibility(View.VISIBLE);
        }
        else {
            mModeratorSettingsContainer.setVisibility(View.GONE);
        }

        return rootView;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getBait()
    {
        return mBait;
    }

    public String getLocationType()
    {
        return mLocationType;
    }

    public FSObject_Specie getSpecie()
    {
        return mSpecie;
    }

    public FSObject_Waterbody getLocale()
    {
        return mLocale;
    }

    /**
     * Returns 0.0 while sharing is None, without clearing the field. For example, with 44.9 stored
     * and None selected this returns 0.0, and switching to Private returns 44.9 again.
     */
    public double getLatitude()
    {
        return (mSharedState == kSharedStateNone) ? 0.0 : mLatitude;
    }

    public double getLongitude()
    {
        return (mSharedState == kSharedStateNone) ? 0.0 : mLongitude;
    }

    /**
     * Both Private and None return false here.
     */
    public boolean getSharedLocation()
    {
        return (mSharedState == kSharedStatePublic);
    }

    public boolean getHasIntel()
    {
        return mHasIntel;
    }

    public boolean getIsMuted()
    {
        return mIsMuted;
    }

    public boolean getForcePopular()
    {
        return mForcePopular;
    }

    /**
     * The moderator checkboxes are not affected by this.
     */
    public void setEnabled(boolean enabled)
    {
        btnLocale.setEnabled(enabled);
        btnSpecie.setEnabled(enabled);
        btnBait.setEnabled(enabled);
        btnDescription.setEnabled(enabled);
        btnMap.setEnabled(enabled);
        btnSharedNone.setEnabled(enabled);
        btnSharedPrivate.setEnabled(enabled);
        btnSharedPublic.setEnabled(enabled);

        btnLocationTypeNone.setEnabled(enabled);
        btnLocationTypeBank.setEnabled(enabled);
        btnLocationTypeBoat.setEnabled(enabled);
    }

    /**
     * Public wins whenever sharedLocation is true. Otherwise a missing coordinate, meaning either
     * one is exactly 0.0, gives None, and two nonzero coordinates give Private.
     */
    private void setSharedState(boolean sharedLocation)
    {
        if (sharedLocation) {
            mSharedState = kSharedStatePublic;
        }
        else if ((mLatitude == 0.0) || (mLongitude == 0.0)) {
            mSharedState = kSharedStateNone;
        }
        else {
            mSharedState = kSharedStatePrivate;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Create a GPS helper to get our position ahead of time
        if (mGPSHelper == null) {
            // The fragment is passed as the delegate, so location results arrive in the
            // FSGPSHelper callbacks below.
            mGPSHelper = new FSGPSHelper(getActivity(), this);
        }

        // The view exists by now, so both selectors get painted. While the state is Public, this
        // also asks the message controller to show its share-location message on every start.
        updateSharedState();
        updateLocationType();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Initialize map
        mMap = mMapFragment.getMap();
        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            // Clears whatever was drawn on the map before the camera is positioned again.
            mMap.clear();
        }

        // initializeMap needs mGPSHelper, which onStart creates before onResume runs.
        initializeMap();

        setMap();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stop the GPS Helper
        if (mGPSHelper != null) {
            // The helper object is kept, and the next onResume can ask it for a location again.
            mGPSHelper.stop();
        }
    }

    private void updateSharedState()
    {
        // Returns early when the view has not been built yet, such as during onCreate.
        if ((btnSharedNone == null) || (btnSharedPrivate == null) || (btnSharedPublic == null)) {
            return;
        }

        // Clear everything
        btnSharedNone.setBackgroundResource(R.color.very_light_gray_color);
        btnSharedPrivate.setBackgroundResource(R.color.very_light_gray_color);
        btnSharedPublic.setBackgroundResource(R.color.very_light_gray_color);

        // Configure the selector based on the current state
        if (mSharedState == kSharedStateNone) {
            btnSharedNone.setBackgroundResource(R.drawable.tab_user_selected);
        }
        else if (mSharedState == kSharedStatePrivate) {
            btnSharedPrivate.setBackgroundResource(R.drawable.tab_user_selected);
        }
        else if (mSharedState == kSharedStatePublic) {
            // Runs on every call made while the state is Public, whether it comes from a tap or
            // from onStart.
            FSMessageController.getInstance().displayShareLocationMessage(getActivity());
            btnSharedPublic.setBackgroundResource(R.drawable.tab_user_selected);
        }

        setMap();
    }

    private void updateLocationType()
    {
        if ((btnLocationTypeNone == null) || (btnLocationTypeBank == null) || (btnLocationTypeBoat == null)) {
            return;
        }

        // Clear everything
        btnLocationTypeNone.setBackgroundResource(R.color.very_light_gray_color);
        btnLocationTypeBank.setBackgroundResource(R.color.very_light_gray_color);
        btnLocationTypeBoat.setBackgroundResource(R.color.very_light_gray_color);

        // Configure the selector based on the current state
        if ("not specified".equals(mLocationType)) {
            btnLocationTypeNone.setBackgroundResource(R.drawable.tab_user_selected);
        }
        else if ("bank".equals(mLocationType)) {
            btnLocationTypeBank.setBackgroundResource(R.drawable.tab_user_selected);
        }
        else if ("boat".equals(mLocationType)) {
            btnLocationTypeBoat.setBackgroundResource(R.drawable.tab_user_selected);
        }
    }

    private void setMap()
    {
        if (mMap == null) {
            return;
        }

        // If a location is stored then set the map on that,
        // otherwise if a locale is selected then set the map on that,
        // otherwise set the map on the center of the US.
        if ((mLatitude != 0.0) && (mLongitude != 0.0)) {
            LatLng latlng = new LatLng(mLatitude, mLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            // A 1 millisecond animation makes the zoom to street level, 14, apply almost at once
            // after the move.
            mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1, null);
        }
        else if (mLocale != null) {
            LatLng latlng = new LatLng(mLocale.getLatitude(), mLocale.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1, null);
        }
        else {
            LatLng center = new LatLng(39.8282, -98.5795);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(2), 1, null);
        }
    }

    private void initializeMap()
    {
        // GPS is requested only when both coordinates are zero. Any stored location, including one
        // from a previous GPS result, skips the request.
        if ((mLatitude == 0.0) && (mLongitude == 0.0)) {
            mGPSHelper.getLocation();
        }
    }

    @Override
    public void FSGPSHelper_userDidCancelSetup(FSGPSHelper gpsHelper)
    {
        // Nothing to do
    }

    @Override
    public void FSGPSHelper_systemDidFindLocation(FSGPSHelper gpsHelper, double latitude, double longitude)
    {
        // Overwrites the coordinates and recenters the map. It does not change mSharedState, so
        // the getters return these values unless sharing is None.
        mLatitude = latitude;
        mLongitude = longitude;

        setMap();
    }

    /**
     * The coordinates stay at zero here, so setMap keeps showing the waterbody or the default
     * view.
     */
    @Override
    public void FSGPSHelper_systemDidNotFindLocation(FSGPSHelper gpsHelper)
    {
        // Nothing to do
    }
}
