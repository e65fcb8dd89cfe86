/*
 * Builds the notification and its tap intent together. Every call posts under id 1, so a new
 * notification replaces the previous one instead of adding another.
 */
package com.selrania.gpstrackergtsfree.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selrania.gpstrackergtsfree.MainActivity;
import com.selrania.gpstrackergtsfree.R;

public class Notifier {

    /**
     * Tapping the notification opens the location data page (drawer position 3).
     */
    public void showNotification(Context context, String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("Fragment", 3);
        // Lets the activity be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, notification);
    }
}
