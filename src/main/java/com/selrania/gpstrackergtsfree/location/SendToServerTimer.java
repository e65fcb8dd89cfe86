/*
 * Receives the repeating send alarm that GPSStartService registers and, unless
 * UploadDataToGTSOnWiFi is on, starts an AsyncTask that uploads each row from
 * LocationDatabase.queryUnsent through OpenGtsSender. On every run the task reads the server
 * address, port, path, device id, user name and SSL flags from default preferences. It then
 * refills one reused Location per row and sends it with the row id, unit code and activity.
 */
package com.selrania.gpstrackergtsfree.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.opengts.OpenGtsSender;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

/**
 * This class is used from alarm manager to send unsent positions to the server
 * Not used if wifi event is used
 */
public class SendToServerTimer extends BroadcastReceiver {

    private String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Get the log values from application settings
            Boolean sendpositionsWifiOnly = sharedPreferences.getBoolean("UploadDataToGTSOnWiFi", false);

        // With UploadDataToGTSOnWiFi on, the alarm still fires but only logs, and no upload
        // happens from here.
        if (sendpositionsWifiOnly == false) {
            Log.i(logTag, "Recive intent for send positions to server");
            // A new task is created on each alarm, and the network work runs in doInBackground off
            // the main thread.
            SendPositionsTask sendPositionsTask = new SendPositionsTask(context);
            sendPositionsTask.execute(new Void[0]);
        } else {
            AppLogger.log(logTag, "Send positions only on WiFi do not use timer (Use WiFiEvent)", context, false);
        }

        }

    public class SendPositionsTask extends AsyncTask {
        Context context;

        public SendPositionsTask(Context context) {
            this.context = context;
        }

        /**
         * Returns null in every case. An empty or unset server address, path or device id is
         * passed to the sender unchanged.
         */
        protected String sendStoredLocations(Void... voids) {

            Location currentLocationSend = new Location("");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Get the log values from application settings
            String serverAddress = sharedPreferences.getString("OpenGTSServer", "");
            String username = sharedPreferences.getString("OpenGTSServerUsername", "");
            Boolean useSSL = sharedPreferences.getBoolean("UseSSL",false);
            Boolean useSSLallCert = sharedPreferences.getBoolean("UseSSLAllCert",false);

            AppLogger.log(logTag, "Server address "+ serverAddress, context, false);
            // An empty or non-numeric port ends the task, and every row stays unsent.
            Integer serverPort;
            try {
                serverPort = Integer.parseInt(sharedPreferences.getString("OpenGTSServerPort", "8080"));
            } catch (NumberFormatException e) {
                AppLogger.log(logTag, "Exeption " + e.getMessage(), context, true);
                return null;
            }
            AppLogger.log(logTag, "Server port "+ Integer.toString(serverPort), context, false);
            String serverPath = sharedPreferences.getString("OpenGTSServerPath", "");
            AppLogger.log(logTag, "Server path "+ serverPath, context, false);
            String openGTSdeviceId = sharedPreferences.getString("OpenGTSServerdeviceId", "");
            AppLogger.log(logTag, "Device id "+ openGTSdeviceId, context, false);

            OpenGtsSender sender = new OpenGtsSender();

            LocationDatabase dbClient = new LocationDatabase(context);
            dbClient.open();
            Cursor cursor = dbClient.queryUnsent();

            // Check if cursor is not null
            if (cursor != null) {
                // moveToFirst followed by a loop bounded by the count and moveToNext visits each
                // row once. With zero rows nothing is sent.
                cursor.moveToFirst();
                for (int cc = 0; cc < cursor.getCount(); cc++) {

                    // Column 0 is the row id handed to the sender. If that holds, the other
                    // indices follow saveLocation's argument order: 1 to 6 are the position fields
                    // as text, 9 is the fix time in ms, 18 is the device id and 20 is the activity
                    // name.
                    String locationId = cursor.getString(0);
                    // Get data from cursor and store it in Location object
                    currentLocationSend.setLatitude(Double.valueOf(cursor.getString(1)));
                    currentLocationSend.setLongitude(Double.valueOf(cursor.getString(2)));
                    currentLocationSend.setAccuracy(Float.valueOf(cursor.getString(3)));
                    currentLocationSend.setAltitude(Double.valueOf(cursor.getString(4)));
                    currentLocationSend.setBearing(Float.valueOf(cursor.getString(5)));
                    currentLocationSend.setSpeed(Float.valueOf(cursor.getString(6)));

                    currentLocationSend.setTime(Long.valueOf(cursor.getString(9)));

                    String unitCode = cursor.getString(18);

                    String activity = cursor.getString(20);

                    // Each send is wrapped on its own, so one failed row does not stop the rows
                    // after it.
                    try {

                        AppLogger.log(logTag, "Send location to GTS server", context, false);
                        sender.send(currentLocationSend, serverAddress, serverPort, serverPath, openGTSdeviceId, username, locationId, context, useSSL, useSSLallCert,unitCode, activity);

                    } catch (Exception e) {
                        AppLogger.log(logTag, "Exeption " + e.getMessage(), context, true);
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
            dbClient.close();

            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // execute is called with new Void[0], which arrives as the params array itself, so the
            // cast to Void[] holds.
            return sendStoredLocations((Void[])params);
        }

    }

}
