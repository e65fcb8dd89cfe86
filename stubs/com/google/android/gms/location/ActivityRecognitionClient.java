/*
 * Stand-in for Google Play services (not served from any registry): only the members this app calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * The device's motion detection is not rebuilt: requests are only checked, and results reach the app
 * as an Intent carrying an ActivityRecognitionResult, delivered to the PendingIntent's service.
 */
public class ActivityRecognitionClient implements GooglePlayServicesClient {
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        connected = false;
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        checkConnected();
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        checkConnected();
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
