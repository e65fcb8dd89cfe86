/*
 * Stand-in for a Google Play services sign-in (Google+) class, not served from any registry: only
 * the members that com/google/android/gms/plus/a_2.java calls.
 */
package com.google.android.gms.internal;

/**
 * Data of a sign-in result; the stand-in never has any.
 */
public class cg {
}
