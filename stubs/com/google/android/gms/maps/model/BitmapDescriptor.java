/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps):
 * a marker icon. The stand-in map draws nothing, so it carries no image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
