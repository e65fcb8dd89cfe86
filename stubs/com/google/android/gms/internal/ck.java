/*
 * Stand-in for a Google Play services sign-in (Google+) class, not served from any registry: only
 * the members that com/google/android/gms/plus/a_2.java calls.
 */
package com.google.android.gms.internal;

import android.net.Uri;

import com.google.android.gms.common.a_2;
import com.google.android.gms.common.b;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in service that is never connected: it keeps the registered callbacks and listeners, and
 * answers every request with a "not signed in" status and no data.
 */
public class ck {
    static final int SIGN_IN_REQUIRED = 4;

    private final List<Object> registered = new ArrayList<>();

    public void a(b.a callbacks) {
        registered.add(callbacks);
    }

    public void a(b.b_2 listener) {
        registered.add(listener);
    }

    public boolean b(b.a callbacks) {
        return registered.contains(callbacks);
    }

    public boolean b(b.b_2 listener) {
        return registered.contains(listener);
    }

    public void c(b.a callbacks) {
        registered.remove(callbacks);
    }

    public void c(b.b_2 listener) {
        registered.remove(listener);
    }

    public boolean e() {
        return false;
    }

    public void a(com.google.android.gms.plus.a_2.a fileListener, Uri uri, int size) {
        fileListener.a(new a_2(SIGN_IN_REQUIRED), null);
    }

    public void a(com.google.android.gms.plus.a_2.b dataListener, String value) {
        dataListener.a(new a_2(SIGN_IN_REQUIRED), null);
    }
}
