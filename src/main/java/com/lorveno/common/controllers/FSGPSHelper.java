/*
 * Gets one location fix for a delegate. It first checks that the device has a GPS or network
 * provider and that one of them is on, and shows a dialog when not. getLocation passes on the last
 * known fix at once when there is one. Otherwise it registers this object for updates, hands the
 * first update to the delegate, and then unregisters through stop(). An out-of-service status
 * reports failure to the delegate, but the listener stays registered; stop() is the only other way
 * to remove it.
 */
package com.lorveno.common.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.lorveno.common.R;

public class FSGPSHelper implements LocationListener {
	protected FSGPSHelperDelegate mDelegate = null;
	private Context mContext;
	private LocationManager mLocationManager;
	
	public void setDelegate(FSGPSHelperDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Returns this so the anonymous dialog listeners, where this means the listener itself, can
	 * pass the helper to the delegate.
	 */
	public FSGPSHelper getHelper() {
		return this;
	}
	
	public FSGPSHelper(Context con, FSGPSHelperDelegate del) {
		mContext = con;
		setDelegate(del);
	}
	
	/**
	 * Returns false only when a dialog was shown instead of a location search. True means a fix
	 * was delivered or updates were requested, so the result may arrive later through the
	 * delegate.
	 */
	public boolean getLocation() {
		boolean ret = true;
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean deviceHasGPS = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
		boolean deviceHasNetwork = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
		// When neither provider exists, the dialog only informs the user: its button does nothing
		// and the delegate is never called.
		if (!deviceHasGPS && !deviceHasNetwork) {
			ret = false;
			
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getResources().getString(R.string.location_services))
			.setMessage(mContext.getResources().getString(R.string.device_does_not_have_gps))
			.setPositiveButton(mContext.getResources().getString(R.string.dismiss), 
					new DialogInterface.OnClickListener() {    
		    	public void onClick(DialogInterface dialog, int which) { 
		    	}
		    })
			.show();
		}
		else {
			
			boolean isGPSEnabled = false;
			// Either provider being on is enough, so isGPSEnabled also counts the network
			// provider.
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				isGPSEnabled = true;
			}
			
			if (!isGPSEnabled) {
				ret = false;

				new AlertDialog.Builder(mContext)
				.setTitle(mContext.getResources().getString(R.string.location_services))
				.setMessage(mContext.getResources().getString(R.string.enable_location_prompt))
				.setPositiveButton(mContext.getResources().getString(R.string.yes), 
						new DialogInterface.OnClickListener() {    
			    	// The "yes" button opens the system location settings. Nothing rechecks
			    	// afterward, so getLocation has to be called again to get a fix.
			    	public void onClick(DialogInterface dialog, int which) { 
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
			    	} 
				})
				.setNegativeButton(mContext.getResources().getString(R.string.no), 
						new DialogInterface.OnClickListener() {    
			    	public void onClick(DialogInterface dialog, int which) {
			    		if (mDelegate != null) {
			    			mDelegate.FSGPSHelper_userDidCancelSetup(getHelper());
			    		}
			    	} 
				})
				.show();
			}
			else {
				// Use the last known reading if there is one
				String bestProvider = mLocationManager.getBestProvider(new Criteria(), true);
				// Passing true to getBestProvider considers only enabled providers, and at least
				// one is known to be enabled here.
				Location lastLoc = mLocationManager.getLastKnownLocation(bestProvider);
				if (lastLoc != null) {
					double lat = lastLoc.getLatitude();
					double lng = lastLoc.getLongitude();
					
					if (mDelegate != null) {
						// In this branch the delegate is called inside getLocation, before it
						// returns, and no updates are requested.
						mDelegate.FSGPSHelper_systemDidFindLocation(getHelper(), lat, lng);
					}
				}
				else {
					// Asks for at most one update every 400 ms or after 1 m of movement. The first
					// update ends the request in onLocationChanged.
					mLocationManager.requestLocationUpdates(bestProvider, 400, 1, this);
					
					// Request updates if we don't have it
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.refreshing_location), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
		
		return ret;
	}
	
	public void stop() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			// Setting the manager to null makes repeat calls harmless and shows that no updates
			// are pending.
			mLocationManager = null;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		
		if (mDelegate != null) {
			mDelegate.FSGPSHelper_systemDidFindLocation(getHelper(), lat, lng);
		}
		
		// Unregisters after the first fix, so the delegate hears about one location per request.
		stop();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only OUT_OF_SERVICE is handled. Updates stay registered, so a later fix can still reach
		// the delegate after this failure report.
		if (status == LocationProvider.OUT_OF_SERVICE) {
			
			Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.location_unavailable), Toast.LENGTH_SHORT);
			toast.show();
    		if (mDelegate != null) {
    			mDelegate.FSGPSHelper_systemDidNotFindLocation(getHelper());
    		}
			
		}
	}
	
	
	// Delegate notified of location results
    public interface FSGPSHelperDelegate {
        public void FSGPSHelper_userDidCancelSetup(FSGPSHelper gpsHelper);
        public void FSGPSHelper_systemDidFindLocation(FSGPSHelper gpsHelper,
        		double lat, double lng);
        public void FSGPSHelper_systemDidNotFindLocation(
        		FSGPSHelper gpsHelper);
    }
}
