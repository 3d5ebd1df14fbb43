/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
 * maps), written from the app's callers: makes a marker icon from a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
