/*
 * Stand-in for a Google Play services sign-in (Google+) class, not served from any registry: only
 * the members that com/google/android/gms/plus/a_2.java calls.
 */
package com.google.android.gms.common;

/**
 * A client of the sign-in service, with its connection callbacks (a) and failure listeners (b_2).
 */
public interface b {

    interface a {
    }

    interface b_2 {
    }
}
