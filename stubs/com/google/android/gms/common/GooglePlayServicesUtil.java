/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services),
 * written from the app's callers: the stand-ins in stubs/ are always present, so the services are
 * always reported available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
