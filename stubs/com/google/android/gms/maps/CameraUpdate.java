/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a camera move
 * made by CameraUpdateFactory. It changes the centre, the zoom, or both.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition(mTarget != null ? mTarget : position.target,
                mZoom != null ? mZoom : position.zoom);
    }
}
