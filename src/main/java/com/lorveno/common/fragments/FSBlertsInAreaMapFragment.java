/*
 * Shows waterbodies as pins on a Google map inside a paging fragment, and opens a waterbody's
 * detail screen when its pin's info window is tapped. Each camera move records the centre and
 * zoom, and above zoom 7 it triggers a refresh. getNextPageOfItems lets a fetch through only while
 * that zoom flag is set, the map exists and no pin click has just happened. Parsed responses
 * replace mWaterbodies, and populateMap draws one marker per waterbody while filling
 * markerWaterbody, which the info-window click uses to find the waterbody again. Centre, zoom and
 * the list survive recreation through the saved instance state.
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
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_WaterbodyArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class FSBlertsInAreaMapFragment extends FSPagingFragment implements
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

	protected static final int mPageSize = 1000;
	/**
	 * True only while the camera zoom is above 7; it gates fetches in getNextPageOfItems and picks
	 * the status text in updateUi.
	 */
	protected boolean mShouldMapAllowItemFetch = false;
	private GoogleMap mMap = null;
	private SupportMapFragment mMapFragment = null;
	private TextView mTxtMessage = null;
	/**
	 * Set by a pin click so that the next getNextPageOfItems call skips its fetch; that call
	 * resets it.
	 */
	private boolean mShouldIgnoreMapRelocate = false;

	// save the map state (zoom and position) so it can return to it
	private double mCntLatitude = 0.0;
	private double mCntLongitude = 0.0;
	private float mZoom = 0.0f;
	/**
	 * Waterbodies from the latest parsed response or restored bundle; while null, populateMap adds
	 * nothing.
	 */
	private ArrayList<FSObject_Waterbody> mWaterbodies = null;

	/**
	 * Maps a marker's title plus snippet to its waterbody, e.g. name "Pond", count 3, snippet
	 * "North" gives the key "Pond(3)North"; waterbodies with equal name, count and snippet share a
	 * key and the later one wins.
	 */
	private HashMap<String, FSObject_Waterbody> markerWaterbody = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zeroes the camera only on a fresh start; onResume treats 0/0 as "no position yet" and
		// shows the default view instead.
		if (savedInstanceState == null && mWaterbodies == null) {// first time
			mCntLatitude = 0;
			mCntLongitude = 0;
			mZoom = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.waterbody_map_fragment, container, false);
		if (layout == null) {
			return null;
		}

		mTxtMessage = (TextView) layout
				.findViewById(R.id.waterbody_map_message);

		// Created here, before onStart and onResume call populateMap, which needs it to be
		// non-null.
		markerWaterbody = new HashMap<String, FSObject_Waterbody>();

		// The fetch flag starts false, so this first shows the zoom-not-supported text.
		updateUi();
		return layout;
	}

	/**
	 * Called after onCreateView
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Reads back what onSaveInstanceState stored under the same keys; this runs before onStart
		// and onResume, so they draw the restored list at the restored position.
		if (savedInstanceState != null) {
			mCntLatitude = savedInstanceState.getDouble("latitude");
			mCntLongitude = savedInstanceState.getDouble("longitude");
			mZoom = savedInstanceState.getFloat("zoom");
			mWaterbodies = savedInstanceState
					.getParcelableArrayList("waterbodies");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putDouble("latitude", mCntLatitude);
		savedInstanceState.putDouble("longitude", mCntLongitude);
		savedInstanceState.putFloat("zoom", mZoom);
		savedInstanceState.putParcelableArrayList("waterbodies", mWaterbodies);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looks the map up by tag first, so a recreated parent reuses the child the fragment
		// manager restored instead of adding a second map to the container.
		FragmentManager fm = getChildFragmentManager();
		mMapFragment = (SupportMapFragment) fm
				.findFragmentByTag("map_fragment");
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.waterbody_map_main_frag_container, mMapFragment,
					"map_fragment");
			ft.commit();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// mMapFragment is assigned in onActivityCreated, which runs before onResume; if getMap
		// returns null, no listeners are set and nothing is drawn.
		mMap = mMapFragment.getMap();
		if (mMap != null) {
			//add relocate listeners
			mMap.setOnCameraChangeListener(this);
			
			mMap.setOnMarkerClickListener(this);

			mMap.setOnInfoWindowClickListener(this);
			
			mMap.getUiSettings().setRotateGesturesEnabled(false);

			// draw the saved waterbodies now that the map is available
			mMap.clear();
			populateMap();

			// Exactly 0/0 means no position was recorded, so the view falls back to a fixed centre
			// at zoom 2; the 1 ms animation makes the zoom effectively immediate.
			if (mCntLatitude == 0 && mCntLongitude == 0) {
				// move to us center
				LatLng latLng = new LatLng(39.8282, -98.5795);
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

				// zoom on the us
				mMap.animateCamera(CameraUpdateFactory.zoomTo(2), 1, null);
			} else {
				// Returns to the centre and zoom last recorded by onCameraChange or restored from
				// the bundle.
				LatLng latLng = new LatLng(mCntLatitude, mCntLongitude);
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(mZoom), 1, null);
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs before onResume assigns mMap, so on the first start only the marker lookup
		// map is filled; onResume draws the pins.
		populateMap();
	}

	/**
	 * Clears the support library's child fragment manager so a detached
	 * fragment does not keep using it.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Uses reflection to null the support library's private child manager field; a missing
			// or inaccessible field is rethrown as a RuntimeException during detach.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String fetchPageOfItems() {
		mMap.getProjection().getVisibleRegion();
		return null;
	}

	@Override
	protected void parseResponse(FSResponse response) {
		// The cast assumes every response given to this fragment is a waterbody array; any other
		// type throws ClassCastException.
		FSResponse_WaterbodyArray responseArray = (FSResponse_WaterbodyArray) response;

		// Replaces the list rather than appending to it, so each response becomes the whole set
		// that populateMap draws.
		mWaterbodies = responseArray.getWaterbodies();

		populateMap();
	}

	private void populateMap() {
		// The lookup map is emptied only when hasFetchedItems() reports false; otherwise new
		// entries are added on top of the existing ones.
		if (hasFetchedItems() == false) {
			markerWaterbody.clear();
		}

		if (mWaterbodies != null) {
			for (FSObject_Waterbody waterbody : mWaterbodies) {
				// create icon
				int resource;
				// Any non-zero count, negative included, gets the large green pin; a count of zero
				// gets the blue pin.
				if (waterbody.getBlertCount() != 0) {
					resource = R.drawable.icon_pin_green_large;
				} else {
					resource = R.drawable.icon_pin_blue;
				}

				MarkerOptions marker = new MarkerOptions();
				marker.position(new LatLng(waterbody.getLatitude(), waterbody
						.getLongitude()));
				marker.icon(BitmapDescriptorFactory.fromResource(resource));
				// The title is the name plus the count in parentheses, e.g. "Pond(3)"; together
				// with the snippet it forms the lookup key, so any format change must still match
				// onInfoWindowClick.
				marker.title(waterbody.getName() + "("
						+ String.valueOf(waterbody.getBlertCount()) + ")");
				marker.snippet(waterbody.getSecondaryText());

				markerWaterbody.put(
						marker.getTitle() + marker.getSnippet(), waterbody);

				// The lookup is filled even without a map, which is why populateMap can run from
				// onStart before onResume assigns mMap.
				if (mMap != null) {
					mMap.addMarker(marker);
				}
			}
		}
	}

	/**
	 * Show the map's current zoom status to the user
	 */
	private void updateUi() {
		if (mShouldMapAllowItemFetch) {
			mTxtMessage.setText(getResources().getString(
					R.string.updating_results));
		} else {
			mTxtMessage.setText(getResources().getString(
					R.string.zoom_level_not_supported));
		}
	}

	@Override
	protected void clearItems() {
		// Only the drawn markers are removed; mWaterbodies and markerWaterbody are left as they
		// are.
		if (mMap != null) {
			mMap.clear();
		}
	}

	@Override
	public void getNextPageOfItems() {
		// All three checks must pass before the superclass fetches; e.g. a camera move at zoom 10
		// right after a pin click is skipped once.
		if (mShouldMapAllowItemFetch && mMap != null
				&& mShouldIgnoreMapRelocate == false) {
			super.getNextPageOfItems();
		}

		// only a single relocate is ignored
		mShouldIgnoreMapRelocate = false;
	}

	/**
	 * hook the superclass loading method to the custom TextView display
	 */
	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);

		if (loading) {
			mTxtMessage.setVisibility(View.VISIBLE);
		} else {
			mTxtMessage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called when the map camera moves
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Every camera move overwrites the saved centre and zoom, so a save or resume returns to
		// the last viewed spot.
		mCntLatitude = cameraPosition.target.latitude;
		mCntLongitude = cameraPosition.target.longitude;
		mZoom = cameraPosition.zoom;

		// Zoom 7 itself still blocks fetching; only a zoom strictly above 7 enables it and calls
		// refreshPressed.
		if (mZoom > 7) {
			mShouldMapAllowItemFetch = true;

			refreshPressed();// do a fetch
		} else {
			mShouldMapAllowItemFetch = false;
			// Keeps the zoom-not-supported text visible even after setLoading has hidden it.
			mTxtMessage.setVisibility(View.VISIBLE);
		}

		updateUi();
	}

	/**
	 * Prevent a map-relocate when a user clicks a pin
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		mShouldIgnoreMapRelocate = true;

		// Returning false keeps the map's default marker handling, which moves the camera to the
		// pin and opens its info window.
		return false;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// open the waterbody behind the clicked pin
		Intent i = FSBlertGenericActivity.createWaterbodyIntent(new Intent(
				getActivity(), FSBlertGenericActivity.class), markerWaterbody
				.get(marker.getTitle() + marker.getSnippet()));

		startActivity(i);

		// start animation
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right,
				R.anim.anim_leave_to_left);

	}
}
