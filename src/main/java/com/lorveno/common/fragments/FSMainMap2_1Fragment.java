/*
 * Shows the visible map region's waterbodies or blerts as markers and fetches them page by page
 * from the web API, but only while the zoom is above 6. Camera changes store the center and zoom,
 * decide whether fetching is allowed and start a refresh. Each response is parsed into a list and
 * drawn by populateMap. Each marker's title plus snippet is kept as a key back to its item, so
 * info-window clicks can open the matching detail activity. Center, zoom, lists and filters
 * survive recreation through the saved-state bundle, and a startup flag keeps the first camera
 * change after a restore from fetching again.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_WaterbodyArray;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Listens to its own map for camera changes, marker clicks and info-window clicks, and overrides
 * the FSPagingFragment hooks fetchPageOfItems, parseResponse, clearItems, getNextPageOfItems and
 * setLoading.
 */
public class FSMainMap2_1Fragment extends FSPagingFragment 
    implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
    /**
     * Zoom used only on a fresh start with no saved state.
     */
    private static float kMapDefaultZoomLevel = 3.0f;
    /**
     * Fetching is allowed only when the zoom is strictly greater than this; at exactly 6.0 the map
     * shows the zoom message instead.
     */
    private static double kMapZoomLevel = 6.0f;
    /**
     * Set from the zoom check in setFilterParams and onCameraChange; getNextPageOfItems does
     * nothing while it is false, and updateUi picks the message text from it.
     */
    protected boolean mShouldMapAllowItemFetch = false;
    
    // view
    private GoogleMap mMap = null;
    private SupportMapFragment mMapFragment = null;
    private TextView mTxtMessage = null;
    private RelativeLayout mExactLocationsContainer = null;
    private TextView mTxtExactLocations = null;
    /**
     * Set by a marker click so that the next getNextPageOfItems call skips its fetch; that call
     * always resets it.
     */
    private boolean mShouldIgnoreMapRelocate = false;
    /**
     * True when onCreate sees saved state or lists already held; the first onCameraChange then
     * only stops the loading state and clears the flag, so moving back to the restored position
     * starts no fetch.
     */
    private boolean mStartupCondition = false;
    // model
    private double mCntLatitude = 0.0f;
    private double mCntLongitude = 0.0f;
    private float mZoom = 0.0f;
    /**
     * Public exact-location count from the last waterbody response; -1 until one arrives, and the
     * count box is shown only for values of 0 or more.
     */
    private int mExactLocations = -1;
    private ArrayList<FSObject_Waterbody> mWaterbodies = null;
    private ArrayList<FSObject_Blert> mBlerts = null;
    private ArrayList<FSObject_Specie> mSpeciesFilter = null;
    private int mDateFilter = FSMapFilterViewFragment.DATE_ALL_SELECTION;
    private int mLocationFilter = FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
    /**
     * Page size for "locales" requests; every other filter type uses mPageSize, which also caps
     * the shown exact-location count.
     */
    protected static final int mLocationPageSize = 297;
    protected static final int mPageSize = 99;
    private boolean mIsHunting = false;
    /**
     * True for the normal map type, false for hybrid; set by the toggle button and saved across
     * recreation.
     */
    private boolean mIsShowingStandardMap = true;
    
    // key values
    private String fetchMapDataId = null;
    
    // map related
    private HashMap<String, FSObject_Waterbody> mMarkerWaterbody = null;
    /**
     * Both lookups are keyed by marker title followed by snippet, because the click handler only
     * receives the Marker; items with equal title and snippet share a key and the later one wins.
     */
    private HashMap<String, FSObject_Blert> mMarkerBlert = null;
    
    /*************************************************************************/
    /* Fragment Lifecycle                                                    */
    /*************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults apply only on a fresh start: no saved state and no lists kept by this instance.
        if (savedInstanceState == null && mWaterbodies == null && mBlerts == null) {
            mCntLatitude = 39.8282;
            mCntLongitude = -98.5795;
            mZoom = kMapDefaultZoomLevel;
        }
        else {
            mStartupCondition = true;
        }
    } // end onCreate
    
    public void setFilterParams(int locationFilter, int dateFilter, 
            ArrayList<FSObject_Specie> speciesFilter) {
        mSpeciesFilter = speciesFilter;
        mDateFilter = dateFilter;
        mLocationFilter = locationFilter;
        // Uses the same zoom rule as onCameraChange; at zoom 5.0 the filters are stored but only
        // the message appears, and fetchPageOfItems uses them once a fetch runs. mTxtMessage is
        // used here, so this must not be called before onCreateView.
        if (mZoom > kMapZoomLevel) {
            mShouldMapAllowItemFetch = true;
            refreshPressed();
        }
        else {
            mShouldMapAllowItemFetch = false;
            mTxtMessage.setVisibility(View.VISIBLE);
        }
        
        updateUi();
    } // end setFilterParams
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup layout = null;
        
        layout = (ViewGroup)inflater.inflate(R.layout.waterbody_map_fragment, container, false);
        if (layout == null) 
            layout = null;
        else {
            mTxtMessage = (TextView)layout.findViewById(R.id.waterbody_map_message);
            mExactLocationsContainer = (RelativeLayout)layout.findViewById(R.id.waterbody_map_exact_locations_container);
            mTxtExactLocations = (TextView)layout.findViewById(R.id.waterbody_map_exact_locations_count);
            // The marker lookups are created here, so populateMap needs onCreateView to have run
            // first.
            mMarkerWaterbody = new HashMap<String, FSObject_Waterbody>();
            mMarkerBlert = new HashMap<String, FSObject_Blert>();
            
            ToggleButton btnStandardHybrid = (ToggleButton)layout.findViewById(R.id.btn_standard_hybrid);
            btnStandardHybrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A checked toggle means hybrid.
                    mIsShowingStandardMap = !isChecked;
                    updateHybridStandardMap();
                }
            });
            updateUi();
        }
        
        return layout;
    } // end onCreateView
    
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // These keys must match the ones written in onSaveInstanceState; onResume then moves the
        // camera to the restored center and zoom.
        if (savedInstanceState != null) {
            mCntLatitude = savedInstanceState.getDouble("latitude");
            mCntLongitude = savedInstanceState.getDouble("longitude");
            mZoom = savedInstanceState.getFloat("zoom");
            mWaterbodies = savedInstanceState.getParcelableArrayList("waterbodies");
            mBlerts = savedInstanceState.getParcelableArrayList("blerts");
            mSpeciesFilter = savedInstanceState.getParcelableArrayList("speciesFilter");
            mDateFilter = savedInstanceState.getInt("dateFilter");
            mLocationFilter = savedInstanceState.getInt("locationFilter");
            mExactLocations = savedInstanceState.getInt("exactLocations");
            mIsShowingStandardMap = savedInstanceState.getBoolean("isShowingStandardMap");
        }
    } // end onViewStateRestored
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putDouble("latitude", mCntLatitude);
        savedInstanceState.putDouble("longitude", mCntLongitude);
        savedInstanceState.putFloat("zoom", mZoom);
        savedInstanceState.putParcelableArrayList("waterbodies", mWaterbodies);
        savedInstanceState.putParcelableArrayList("blerts", mBlerts);
        savedInstanceState.putParcelableArrayList("speciesFilter", mSpeciesFilter);
        savedInstanceState.putInt("dateFilter", mDateFilter);
        savedInstanceState.putInt("locationFilter", mLocationFilter);
        savedInstanceState.putInt("exactLocations", mExactLocations);
        savedInstanceState.putBoolean("isShowingStandardMap", mIsShowingStandardMap);
        super.onSaveInstanceState(savedInstanceState);
    } // end onSaveInstanceState
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    	// add map fragment to show our map
        FragmentManager fm = this.getChildFragmentManager();
        // Looking up by tag first reuses a map fragment that the child manager restored after
        // recreation, instead of adding a second one.
        mMapFragment = (SupportMapFragment)fm.findFragmentByTag("map_fragment");
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.waterbody_map_main_frag_container, mMapFragment, "map_fragment");
            ft.commit();
        }
        
        // the map is not instantiated until the android view is created
        // then the map fragment actually instantiates the map in its call to onActivityCreated
    } // end onActivityCreated
    
    @Override
    public void onResume() {
        super.onResume();
        // get the map from the map fragment
        mMap = mMapFragment.getMap();
        if (mMap != null) {
        	mMap.setOnCameraChangeListener(this);
        	mMap.setOnMarkerClickListener(this);
        	mMap.setOnInfoWindowClickListener(this);
        	
        	UiSettings uiSettings = mMap.getUiSettings();
        	uiSettings.setRotateGesturesEnabled(false);
            
        	LatLng latLng = new LatLng(mCntLatitude, mCntLongitude);
        	// Sets the position first, then the zoom with a 1 ms animation; the camera change that
        	// results reaches onCameraChange with the stored values.
        	mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(mZoom), 1, null);
            updateHybridStandardMap();
            // Redraws the lists that were kept. The call from onStart can run before mMap is set,
            // which fills the lookups but adds no markers.
            populateMap();
        }
    } // end onResume
    
    private void updateHybridStandardMap() {
        if (mMap != null) {
            if (mIsShowingStandardMap) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            else {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }
    } // end updateHybridStandardMap
    
    @Override
    public void onStart() {
        super.onStart();
        // Compares the sport string resource; in hunting mode the exact-location count stays
        // hidden.
        mIsHunting = (getResources().getString(R.string.sport).equals("hunting"));
        populateMap();
    } // end onStart
    
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the support Fragment's private mChildFragmentManager field to
            // null after detaching; if the field is missing or cannot be accessed, the error is
            // rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } 
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } 
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    } // end onDetach

    /*************************************************************************/
    /* Actions                                                               */
    /*************************************************************************/
    protected String fetchPageOfItems() {
        VisibleRegion region = mMap.getProjection().getVisibleRegion();
        // The waterbody selection asks only for locales, and the other two selections ask for
        // blerts. A filter that matches none leaves blertFilterType empty, so the request uses
        // page size 99.
        boolean returnBlerts = (mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION);
        String blertFilterType = "";
        if (mLocationFilter == FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION) {
            blertFilterType = "locales";
        }
        else if (mLocationFilter == FSMapFilterViewFragment.EXACT_CATCH_LOCATION_SELECTION) {
            blertFilterType = "public";
        }
        else if (mLocationFilter == FSMapFilterViewFragment.MY_CATCH_LOCATION_SELECTION) {
            blertFilterType = "my";
        }
        Date startDate = null;
        Date endDate = null;
        if (mDateFilter == FSMapFilterViewFragment.DATE_WEEK_SELECTION) {
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week back from now, and the month case
            // uses 30 days (2592000000 ms). Any other date filter leaves both dates null.
            long finalTime = System.currentTimeMillis() - 604800000L;
            startDate = new Date(finalTime);
            endDate = new Date();
        }
        else if (mDateFilter == FSMapFilterViewFragment.DATE_MONTH_SELECTION) {
            long finalTime = System.currentTimeMillis() - 2592000000L;
            startDate = new Date(finalTime);
            endDate = new Date();
        }
        // Passes the previous request's id to the helper's cancel call before the new request is
        // issued; the new id then replaces it.
        FSWebAPIServiceHelper.getInstance().cancelAPICallIfNotAlreadyInProgress(fetchMapDataId);
        String specieIds[] = null;
        // With no species filter, null is sent rather than an empty array.
        if (mSpeciesFilter != null) {
            specieIds = new String[mSpeciesFilter.size()];
            int index = 0;
            for (FSObject_Specie specie : mSpeciesFilter) {
                specieIds[index++] = String.valueOf(specie.getId());
            }
        }
        // The bounding box is the far-right and near-left corners of the visible region;
        // mPageNumber and mShouldUseCache come from the paging base class.
        fetchMapDataId = FSWebAPIServiceHelper.getInstance().getMapsBlertsAndLocalesForBoundingBox(
                this,
                region.farRight.latitude,
                region.farRight.longitude,
                region.nearLeft.latitude,
                region.nearLeft.longitude,
                returnBlerts, blertFilterType,
                startDate, endDate,
                specieIds,
                null,
                null,
                mPageNumber,
                blertFilterType.equals("locales") ? mLocationPageSize : mPageSize,
                mShouldUseCache, true);
        return fetchMapDataId;
    } // end fetchPageOfItems
    
    public ArrayList<FSObject_Blert> getBlerts() {
        return mBlerts;
    } // end getBlerts
    
    public Bundle getFilterBundle() {
        // Builds the same box, type and date range as fetchPageOfItems, but passes the species
        // objects themselves and -1 to FSBlertFromMapWithFilterFragment; mMap must already be set.
        VisibleRegion region = mMap.getProjection().getVisibleRegion();
        boolean returnBlerts = (mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION);
        String blertFilterType = "";
        if (mLocationFilter == FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION) {
            blertFilterType = "locales";
        }
        else if (mLocationFilter == FSMapFilterViewFragment.EXACT_CATCH_LOCATION_SELECTION) {
            blertFilterType = "public";
        }
        else if (mLocationFilter == FSMapFilterViewFragment.MY_CATCH_LOCATION_SELECTION) {
            blertFilterType = "my";
        }
        // Date
        Date startDate = null;
        Date endDate = null;
        if (mDateFilter == FSMapFilterViewFragment.DATE_WEEK_SELECTION) {
            long finalTime = System.currentTimeMillis() - 604800000L;
            startDate = new Date(finalTime);
            endDate = new Date();
        }
        else if (mDateFilter == FSMapFilterViewFragment.DATE_MONTH_SELECTION) {
            long finalTime = System.currentTimeMillis() - 2592000000L;
            startDate = new Date(finalTime);
            endDate = new Date();
        }
        
        Bundle args = FSBlertFromMapWithFilterFragment.createArguments(
                region.farRight.latitude,
                region.farRight.longitude,
                region.nearLeft.latitude,
                region.nearLeft.longitude,
                returnBlerts, blertFilterType,
                startDate, endDate,
                mSpeciesFilter, -1);
        return args;
    } // end getFilterBundle
    
    public boolean willReturnBlerts() {
        // Uses the same test as returnBlerts in the request builders, and populateMap uses it to
        // choose which list to draw.
        return (mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION);
    }
    
    /**
     * The response type is chosen from the response itself, so a request still in flight when the
     * filter changed is parsed as the type it returns.
     */
    @Override
    protected void parseResponse(FSResponse response) {
        if (response instanceof FSResponse_BlertArray) {
        	FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;
            mBlerts = responseArray.getBlerts();
            populateMap();
        }
        else {
	        FSResponse_WaterbodyArray responseArray = (FSResponse_WaterbodyArray)response;
	        mWaterbodies = responseArray.getWaterbodies();
	        // The exact-location count comes only with waterbody responses, so blert responses
	        // leave the previous value in place.
	        mExactLocations = responseArray.getMetadata().getBlertsLocationPublic();
	        populateMap();
        }
    } // end parseResponse
    
    private void populateMap() {
        // Hidden first; only the waterbody branch, with data present, shows it again.
        mExactLocationsContainer.setVisibility(View.INVISIBLE);
        if (willReturnBlerts()) {
            // When hasFetchedItems() is false the lookup is emptied before new entries go in. The
            // map itself is cleared only by clearItems, so new markers are added on top of those
            // already shown.
            if (!hasFetchedItems()) {
                mMarkerBlert.clear();
            }
            if (mBlerts != null) {
                for (FSObject_Blert blert : mBlerts) {
                    // create pin icon
                    int iconId = R.drawable.icon_pin_purple;
                    if (mLocationFilter == FSMapFilterViewFragment.MY_CATCH_LOCATION_SELECTION) {
                        iconId = R.drawable.icon_pin_blue;
                    }
                    MarkerOptions marker = new MarkerOptions();
                    // A blert at exactly 0,0 is placed at its waterbody's position instead.
                    if (blert.getLatitude() == 0.0f && blert.getLongitude() == 0.0f) {
                        marker.position(new LatLng(blert.getWaterbody().getLatitude(), blert.getWaterbody().getLongitude()));
                    }
                    else {
                        marker.position(new LatLng(blert.getLatitude(), blert.getLongitude()));
                    }
                    marker.icon(BitmapDescriptorFactory.fromResource(iconId));
                    String title = "";
                    if (blert.getSpecie() != null) {
                        title += blert.getSpecie().getName()+" ";
                    }
                    // A species named "Trout" with 3 creds gives "Trout Cred(3)"; with no species
                    // the title is just "Cred(3)". The snippet is the formatted creation date.
                    title += "Cred("+String.valueOf(blert.getCredCount())+")";
                    marker.title(title);
                    marker.snippet(FSUtil.stringNormalFromDate(blert.getCreatedAt()));
                    mMarkerBlert.put(marker.getTitle()+marker.getSnippet(), blert);
                    if (mMap != null) {
                        mMap.addMarker(marker);
                    }
                }
            }
        }
        else {
    	    if (!hasFetchedItems()) {
    	        mMarkerWaterbody.clear();
    	    }
            if (mWaterbodies != null) {
                // With a count of 150 the box reads "99+", with 42 it reads "42", and with 0 it
                // still shows "0"; hunting mode or a count of -1 keeps it hidden.
                if (mExactLocations >= 0 && !mIsHunting) {
                    mExactLocationsContainer.setVisibility(View.VISIBLE);
                    if (mExactLocations > mPageSize) {
                        mTxtExactLocations.setText(String.valueOf(mPageSize)+"+");
                    }
                    else {
                        mTxtExactLocations.setText(String.valueOf(mExactLocations));
                    }
                }
                else {
                    mExactLocationsContainer.setVisibility(View.INVISIBLE);
                }
                
                for (FSObject_Waterbody waterbody : mWaterbodies) {
                    int iconId = R.drawable.icon_pin_red;
                    // A waterbody with blerts gets the large green pin and others get red; "Pond"
                    // with 4 blerts is titled "Pond(4)".
                    if(waterbody.getBlertCount() > 0){
                        iconId = R.drawable.icon_pin_green_large;
                    }
                    MarkerOptions marker = new MarkerOptions();
                    marker.position(new LatLng(waterbody.getLatitude(), waterbody.getLongitude()));
                    marker.icon(BitmapDescriptorFactory.fromResource(iconId));
                    marker.title(waterbody.getName()+"("+String.valueOf(waterbody.getBlertCount())+")");
                    marker.snippet(waterbody.getSecondaryText());
                    mMarkerWaterbody.put(marker.getTitle()+marker.getSnippet(), waterbody);
                    if (mMap != null) {
                        mMap.addMarker(marker);
                    }
                }
            }
        }
    } // end populateMap
    
    private void updateUi() {
        // Resources are read only while attached to an activity; otherwise the text stays as it
        // was.
        if (getActivity() != null && getResources() != null) {
            if (mShouldMapAllowItemFetch)
                mTxtMessage.setText(getResources().getString(R.string.updating_results));
            else
                mTxtMessage.setText(getResources().getString(R.string.zoom_level_not_supported));
        }
    } // end updateUi
    
    @Override
    protected void clearItems() {
        // Removes every marker from the map; the marker lookups are not touched.
        if (mMap != null) {
            mMap.clear();
        }
    } // end clearItems
    
    @Override
    public void getNextPageOfItems() {
        // A fetch needs an allowed zoom, a map and no pending marker click.
        if (mShouldMapAllowItemFetch) {
            if (mMap != null) {
                if (!mShouldIgnoreMapRelocate) {
                    super.getNextPageOfItems();
                }
            }
        }
        // Reset on every call, so a marker click suppresses exactly one call.
        mShouldIgnoreMapRelocate = false;
    } // end getNextPageOfItems
    
    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
        // The message stays visible while loading; setFilterParams and onCameraChange also show it
        // when the zoom is too low.
        if (loading) {
            mTxtMessage.setVisibility(View.VISIBLE);
        }
        else {
            mTxtMessage.setVisibility(View.INVISIBLE);
        }
    } // end setLoading
    /*************************************************************************/
    /* GoogleMap Handlers                                                    */
    /*************************************************************************/
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The stored position is what onSaveInstanceState writes and onResume moves back to.
        mCntLatitude = cameraPosition.target.latitude;
        mCntLongitude = cameraPosition.target.longitude;
        mZoom = cameraPosition.zoom;
        
        if (!mStartupCondition) {
            if (mZoom > kMapZoomLevel) {
                mShouldMapAllowItemFetch = true;
                refreshPressed();
            }
            else {
                mShouldMapAllowItemFetch = false;
                mTxtMessage.setVisibility(View.VISIBLE);
            }
            // Any camera move hides the count box until a new waterbody response redraws it.
            mExactLocationsContainer.setVisibility(View.INVISIBLE);
            updateUi();
        }
        else {
            // This is the first change after a restore, which only ends the loading state and
            // clears the flag.
            setLoading(false);
            mStartupCondition = false;
        }
    } // end onCameraChange
    
    @Override
    public boolean onMarkerClick(Marker marker) {
    	// Returning false keeps the map's default marker behavior, which shows the info window and
    	// centers on the marker.
    	mShouldIgnoreMapRelocate = true;
        return false;
    } // end onMarkerClick
    
    public void onInfoWindowClick(Marker marker) {
        Intent intent = null;
        // The mode comes from the current filter, so the key is looked up in the matching lookup.
        // Blert detail gets the whole list and the item's index, which is -1 if indexOf finds no
        // match.
        boolean returnBlerts = (mLocationFilter != FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION);
        if (returnBlerts) {
            intent = FSBlertDetailActivity.createBlertsIntent(
                    new Intent(getActivity(), FSBlertDetailActivity.class),
                    mBlerts,
                    (mBlerts.indexOf(mMarkerBlert.get(marker.getTitle()+marker.getSnippet()))));
        }
        else {
            intent = FSBlertGenericActivity.createWaterbodyIntent(
                    new Intent(getActivity(), FSBlertGenericActivity.class), 
                    mMarkerWaterbody.get(marker.getTitle()+marker.getSnippet()));
        }
        startActivity(intent);
        // Slides the new activity in from the right; getActivity() must be non-null here.
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    } // end onInfoWindowClick
    
    public View getInfoContents(Marker marker) {
    	return null;
    } // end getInfoContents
    
    public View getInfoWindow(Marker marker) {
    	return null;
    } // end getInfoWindow
}
