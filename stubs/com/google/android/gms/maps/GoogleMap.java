/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), written from the
 * app's callers. It draws nothing; it keeps the markers added and the camera (centre and zoom).
 * As on a device, the camera-change listener hears of a move on the main looper after the caller's
 * code has run, once for the final position; the visible region is a box around the centre whose
 * half-size in degrees is 180 / 2^zoom. A host or test sees the pins with
 * getMarkers() and plays a user's taps with clickMap, clickMarker and clickInfoWindow.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mMapType = MAP_TYPE_NORMAL;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mCameraChangePending;

    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.applyTo(mCameraPosition);
        if (mCameraChangePending)
            return;
        mCameraChangePending = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraChangePending = false;
                if (mOnCameraChangeListener != null)
                    mOnCameraChangeListener.onCameraChange(mCameraPosition);
            }
        });
    }

    /**
     * The move happens at once, whatever the duration.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        // onFinish runs before this returns, so before the posted camera change. The real map
        // calls it when the animation ends.
        if (callback != null)
            callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        LatLng target = mCameraPosition.target;
        double half = 180 / Math.pow(2, mCameraPosition.zoom);
        LatLng nearLeft = new LatLng(Math.max(-90, target.latitude - half), Math.max(-180, target.longitude - half));
        LatLng farRight = new LatLng(Math.min(90, target.latitude + half), Math.min(180, target.longitude + half));
        return new Projection(new VisibleRegion(nearLeft, farRight));
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /**
     * A tap on the map at the given point.
     */
    public void clickMap(LatLng point) {
        if (mOnMapClickListener != null)
            mOnMapClickListener.onMapClick(point);
    }

    /**
     * A tap on a pin. Unless the listener returns true (handled), the map centres on the pin.
     */
    public void clickMarker(Marker marker) {
        // The real map also opens the pin's info window when the listener returns false. Here only
        // the camera moves.
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker))
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /**
     * A tap on the info window of a pin.
     */
    public void clickInfoWindow(Marker marker) {
        if (mOnInfoWindowClickListener != null)
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
    }
}
