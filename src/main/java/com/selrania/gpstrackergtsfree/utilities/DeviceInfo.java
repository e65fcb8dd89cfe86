/*
 * Returns the platform's ANDROID_ID setting, read through the given context's content resolver.
 */
package com.selrania.gpstrackergtsfree.utilities;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
