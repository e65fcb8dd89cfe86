/*
 * Stand-in for Google Play services (not served from any registry): only the members this app and
 * com/google/android/gms/plus/a_2.java call.
 */
package com.google.android.gms.common;

/**
 * The status of a connection, also handed to a sign-in result listener.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    final int code;

    public ConnectionResult(int code) {
        this.code = code;
    }
}
