package com.selrania.gpstrackergtsfree.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergtsfree.wifi.WifiReceiver;

/**
 * After a WiFi upload that had rows to send, delivers WifiReceiver again once "SendToServerInterval"
 * seconds have passed. When nothing is waiting no alarm is armed, and the next upload waits for the
 * next connectivity event.
 */
public class UploadTrigger {

    public void trigger(Context context) {
        long interval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("SendToServerInterval", "300"));
        PendingIntent intent = PendingIntent.getBroadcast(context, 3, new Intent(context, WifiReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000, intent);
    }
}
