package com.launch.hooks;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergtsfree.R;
import com.selrania.gpstrackergtsfree.location.GPSStartService;

/**
 * Run at the end of MainActivity.onCreate.
 */
public class StartupHooks {

    /**
     * Stores the defaults of the settings screen, so every reader finds them.
     */
    public static void initialize(Activity activity) {
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
    }

    /**
     * Starts tracking when "AutostartService" is on, as BootServiceStart does at boot.
     */
    public static void start(Activity activity) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AutostartService", false)) {
            activity.startService(new Intent(activity, GPSStartService.class));
        }
    }
}
