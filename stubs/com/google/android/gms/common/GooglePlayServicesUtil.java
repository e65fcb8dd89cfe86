/*
 * Stand-in for Google Play services (not served from any registry): only the members this app calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The stand-in serves positions from Android's own LocationManager, which is always there.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
