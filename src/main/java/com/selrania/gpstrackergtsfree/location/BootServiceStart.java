package com.selrania.gpstrackergtsfree.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Broadcast receiver that will start GPS service on device boot
 */
public class BootServiceStart extends BroadcastReceiver {

    private String logTag = getClass().getSimpleName();

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(arg0);
        Boolean autostart = sharedPreferences.getBoolean("AutostartService", false);
        Log.d(logTag, "onreceive ");
        // Starts tracking after boot only when AutostartService is on. It defaults to false, and
        // the same setting decides whether GPSStartService is sticky.
        if (autostart) {
            Intent startServiceIntent = new Intent(arg0, GPSStartService.class);
            arg0.startService(startServiceIntent);
            Log.d(logTag, "Service started");
        }
    }
}
