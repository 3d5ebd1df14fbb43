/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Play services maps),
 * written from the app's callers: the north-east (farRight) and south-west (nearLeft) corners of
 * the area the map shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }
}
