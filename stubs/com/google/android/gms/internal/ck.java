/*
 * Stand-in for a Google Play services sign-in (Google+) class, not served from any registry: only
 * the members that com/google/android/gms/plus/a_2.java calls.
 */
package com.google.android.gms.internal;

import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in service that is never connected: it keeps the registered callbacks and listeners, and
 * answers every request with a "not signed in" status and no data.
 */
public class ck {
    private final List<Object> registered = new ArrayList<>();

    public void registerConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        registered.add(callbacks);
    }

    public void registerConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener) {
        registered.add(listener);
    }

    public boolean isConnectionCallbacksRegistered(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        return registered.contains(callbacks);
    }

    public boolean isConnectionFailedListenerRegistered(GooglePlayServicesClient.OnConnectionFailedListener listener) {
        return registered.contains(listener);
    }

    public void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        registered.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener) {
        registered.remove(listener);
    }

    public boolean isConnected() {
        return false;
    }

    public void a(com.google.android.gms.plus.a_2.a fileListener, Uri uri, int size) {
        fileListener.a(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null);
    }

    public void a(com.google.android.gms.plus.a_2.b dataListener, String value) {
        dataListener.a(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null);
    }
}
