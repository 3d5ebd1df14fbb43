/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps), written from
 * the app's callers. The stand-in map has no gestures or on-screen controls, so these do nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
