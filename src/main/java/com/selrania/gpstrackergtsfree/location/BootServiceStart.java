/*
 * On any broadcast it receives, reads the AutostartService setting from default shared preferences
 * and starts GPSStartService only when that setting is true (it defaults to false). The same
 * setting makes the service's onStartCommand return START_STICKY.
 */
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
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean autostart = sharedPreferences.getBoolean("AutostartService", false);
        Log.d(logTag, "onreceive ");
        if (autostart) {
            Intent startServiceIntent = new Intent(context, GPSStartService.class);
            context.startService(startServiceIntent);
            Log.d(logTag, "Service started");
        }
    }
}
