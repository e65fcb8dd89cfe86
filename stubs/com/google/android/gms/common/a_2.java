/*
 * Stand-in for a Google Play services sign-in (Google+) class, not served from any registry: only
 * the members that com/google/android/gms/plus/a_2.java calls.
 */
package com.google.android.gms.common;

/**
 * The status handed to a sign-in result listener.
 */
public class a_2 {
    final int code;

    public a_2(int code) {
        this.code = code;
    }
}
