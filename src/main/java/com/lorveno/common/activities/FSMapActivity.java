/*
 * Shows an FSMapFragment centred on coordinates passed in the intent, with options for pin colour
 * and whether the pin can be moved. The values are kept in fields and saved across recreation,
 * while the fragment itself is added only on the first launch and is configured straight after its
 * transaction is scheduled.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSMapFragment;

public class FSMapActivity extends FSBaseHomeFragmentActivity implements FSMapFragment.FSMapFragmentInterface {

	/**
	 * With no extras these stay 0.0, and both flags stay false.
	 */
	private double 				mLatitude = 0.0;
	private double 				mLongitude = 0.0;
	private	boolean				mCanMovePin;
	private boolean				mIsPinBlue;
	
	public static Intent createMapIntent(Intent i, double lat, double lng, boolean isPinBlue, boolean canMovePin) {
		i.putExtra("lat", lat); 
		i.putExtra("lng", lng); 
		i.putExtra("isPinBlue", isPinBlue);
		i.putExtra("canMovePin", canMovePin); 
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);

		// After recreation the fields are restored, but the fragment manager brings back the
		// existing fragment, so none of its setters are called again.
		if (savedInstanceState != null) {
			mLatitude = savedInstanceState.getDouble("lat");
			mLongitude = savedInstanceState.getDouble("lng");
			mCanMovePin = savedInstanceState.getBoolean("canMovePin");
			mIsPinBlue = savedInstanceState.getBoolean("isPinBlue");
		}else {

			if (this.getIntent().getExtras() != null) {
				mLatitude = this.getIntent().getExtras().getDouble("lat");
				mLongitude = this.getIntent().getExtras().getDouble("lng");
				mCanMovePin = this.getIntent().getExtras().getBoolean("canMovePin");
				mIsPinBlue = this.getIntent().getExtras().getBoolean("isPinBlue");
			}
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			FSMapFragment mapFragment = new FSMapFragment(); 
			ft.add(R.id.map_main_frag_container, mapFragment, "map");
			ft.commit();
			
			// commit only schedules the transaction, so these setters run on the fragment instance
			// before the transaction is carried out.
			mapFragment.setInitialLatLng(mLatitude, mLongitude);
			mapFragment.setCanMovePin(mCanMovePin);
			mapFragment.setIsPinBlue(mIsPinBlue);
		}

	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putDouble("lat", mLatitude);
		savedInstanceState.putDouble("lng", mLongitude);
		savedInstanceState.putBoolean("canMovePin", mCanMovePin);
		savedInstanceState.putBoolean("isPinBlue", mIsPinBlue);
	}

	// FSMapFragmentInterface implementation
	@Override
	public void FSMapFragment_userSelectedLatLong(double lat, double lng) {
		
	}
}
