/*
 * Shows a Google map inside a child SupportMapFragment, places a single pin and, if allowed, lets
 * the user move it by tapping. Before the fragment is shown, the host sets the coordinates, pin
 * colour and whether the pin can move. These and the standard or satellite choice are saved in
 * instance state and reapplied in onResume once the map object is available. A tap replaces the
 * pin and reports its position to the hosting activity through FSMapFragmentInterface.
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
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorveno.common.R;

import java.lang.reflect.Field;

public class FSMapFragment extends Fragment implements GoogleMap.OnMapClickListener {
	public interface FSMapFragmentInterface {
		void FSMapFragment_userSelectedLatLong(double lat, double lng);
	}

	/**
	 * Set in onAttach; onMapClick calls it directly, so the host must implement the interface.
	 */
	private FSMapFragmentInterface mDelegate;
	private GoogleMap mMap = null;
	private SupportMapFragment mMapFragment = null;
	/**
	 * A value of 0 in either coordinate counts as no location, and onResume then shows a default
	 * view without a pin.
	 */
	private double mLat = 0;
	private double mLng = 0;
	/**
	 * Only read in onResume, so a change made after that takes effect on the next resume.
	 */
	private boolean mCanMovePin = false;
	private boolean mIsPinBlue = false;
	/**
	 * true selects MAP_TYPE_NORMAL, false selects MAP_TYPE_SATELLITE.
	 */
	private boolean mIsShowingStandardMap = true;

	/**
	 * Call before the fragment resumes; onResume reads these values to centre the camera and place
	 * the pin.
	 */
	public void setInitialLatLng(double lat, double lng) {
		mLat = lat;
		mLng = lng;
	}

	public void setCanMovePin(boolean canMovePin) {
		mCanMovePin = canMovePin;
	}

	public void setIsPinBlue(boolean isPinBlue) {
		mIsPinBlue = isPinBlue;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			mLat = savedInstanceState.getDouble("lat");
			mLng = savedInstanceState.getDouble("lng");
			mCanMovePin = savedInstanceState.getBoolean("canMovePin");
			mIsPinBlue = savedInstanceState.getBoolean("isPinBlue");
			mIsShowingStandardMap = savedInstanceState.getBoolean("isShowingStandardMap");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putDouble("lat", mLat);
		savedInstanceState.putDouble("lng", mLng);
		savedInstanceState.putBoolean("canMovePin", mCanMovePin);
		savedInstanceState.putBoolean("isPinBlue", mIsPinBlue);
		savedInstanceState.putBoolean("isShowingStandardMap", mIsShowingStandardMap);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout and get a reference to its root
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.map_fragment, container, false);
		if (rootView == null) {
			return null;
		}

		ToggleButton btnStandardHybrid = (ToggleButton) rootView.findViewById(R.id.btn_standard_hybrid);
		btnStandardHybrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means satellite. For example, checking the toggle stores false and
				// switches the map to MAP_TYPE_SATELLITE.
				mIsShowingStandardMap = !isChecked;
				updateHybridStandardMap();
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getChildFragmentManager();
		// Looks up the child by tag first, so a restored child map is reused instead of adding a
		// second one.
		mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.map_container, mMapFragment, "map_fragment");
			// commit runs asynchronously; the map object is fetched later, in onResume.
			ft.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// getMap can return null; if it does, everything below is skipped, including the pin, the
		// map type and the click listener.
		mMap = mMapFragment.getMap();
		if (mMap != null) {
			// Both coordinates must be non-zero; a latitude or longitude of exactly 0 takes the
			// default branch.
			if ((mLat != 0) && (mLng != 0)) {
				LatLng latLng = new LatLng(mLat, mLng);
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				// A zoom of 13 animated over 1 ms, so in practice a jump.
				mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 1, null);

				setPin(latLng);
			} else {
				// Default centre at zoom 2, a far zoomed-out view with no pin.
				LatLng latLng = new LatLng(39.8282, -98.5795);
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(2), 1, null);
			}

			if (mCanMovePin) {
				mMap.setOnMapClickListener(this);
			}
			
			updateHybridStandardMap();
		}
	}
	
	private void updateHybridStandardMap() {
		if (mMap != null) {
			if (mIsShowingStandardMap) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			else {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		}
	}

	/**
	 * Needs a non-null mMap; both callers only run after the map was obtained. It stores the new
	 * coordinates so they get saved, and clears every marker so a single pin shows.
	 */
	private void setPin(LatLng latLng) {
		mLat = latLng.latitude;
		mLng = latLng.longitude;

		int pinRes = R.drawable.icon_pin_purple;
		if (mIsPinBlue) {
			pinRes = R.drawable.icon_pin_blue;
		}
		
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(new LatLng(mLat, mLng))
				.icon(BitmapDescriptorFactory.fromResource(pinRes)));
	}
	
	// Clear the private mChildFragmentManager of the Fragment class
	// through reflection, so the nested map fragment is not reused
	// with a stale child fragment manager after detaching.
	@Override
	public void onDetach() {
	    super.onDetach();
	    try {
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);
	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement
		// FSMapFragmentInterface.
		mDelegate = (FSMapFragmentInterface) getActivity();
	}

	@Override
	public void onMapClick(LatLng point) {
		setPin(point);
		// Reported after the pin has moved, using the tapped point's coordinates.
		mDelegate.FSMapFragment_userSelectedLatLong(point.latitude, point.longitude);
	}
}
