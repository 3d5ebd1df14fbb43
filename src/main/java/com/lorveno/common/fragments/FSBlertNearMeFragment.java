package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.controllers.FSGPSHelper;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Fragment showing the blerts near the device. It needs no arguments: every reset asks
 * FSGPSHelper for a location and the list is fetched from the near-me channel once one is found.
 */
public class FSBlertNearMeFragment extends FSBlertMainFragment implements FSGPSHelper.FSGPSHelperDelegate {

    protected double mLongitude;
    protected double mLatitude;
    protected FSGPSHelper mGPSHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mLatitude = savedInstanceState.getDouble(FSBlertChannelFragment.BLERT_LATITUDE);
            mLongitude = savedInstanceState.getDouble(FSBlertChannelFragment.BLERT_LONGITUDE);
        }
    }

    @Override
    public void onStart() {
        // Created before super.onStart, which may reset the items and so ask for a location.
        if (mGPSHelper == null) {
            mGPSHelper = new FSGPSHelper(getActivity(), this);
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGPSHelper != null) {
            mGPSHelper.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble(FSBlertChannelFragment.BLERT_LATITUDE, mLatitude);
        outState.putDouble(FSBlertChannelFragment.BLERT_LONGITUDE, mLongitude);
    }

    @Override
    protected String fetchPageOfItems() {
        // Nothing is fetched until a location is known
        if (mLatitude != 0.0 || mLongitude != 0.0) {
            return FSWebAPIServiceHelper.getInstance().getBlertForChannel(this, FSBlertChannelFragment.BLERTS_NEAR_ME, mPageNumber, mPageSize, mLatitude, mLongitude, mShouldUseCache, true);
        }

        return null;
    }

    @Override
    public void resetItems() {
        setLoading(true);
        mGPSHelper.getLocation();
        super.resetItems();
    }

    /**
     * FSGPSHelperDelegate methods
     */
    @Override
    public void FSGPSHelper_userDidCancelSetup(FSGPSHelper gpsHelper) {
        setLoading(false);
    }

    @Override
    public void FSGPSHelper_systemDidFindLocation(FSGPSHelper gpsHelper, double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        // The base reset is called directly so it does not ask for a location again.
        super.resetItems();
    }

    @Override
    public void FSGPSHelper_systemDidNotFindLocation(FSGPSHelper gpsHelper) {
        setLoading(false);
    }
}
