/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Play services maps), written from
 * the app's callers: the area the map showed when GoogleMap.getProjection() was called.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion mVisibleRegion;

    Projection(VisibleRegion visibleRegion) {
        mVisibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
