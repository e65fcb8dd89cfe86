/*
 * Runs as a started Android service that, on each start, connects a Play Services LocationClient,
 * registers repeating alarms for uploading and database cleanup, starts activity scanning and
 * holds a partial wake lock. Once the client connects, onConnected asks for updates with the
 * LocationRequest built in onStartCommand. Each fix that reaches onLocationChanged must pass an
 * activity filter, an optional power filter, an accuracy limit and a minimum distance from the
 * newest stored row before saveLocation writes it to LocationDatabase. Uploads happen on the
 * SendToServerTimer alarm or, when SendToServerInterval is 1, right after each save through the
 * inner SendPositionsTask. The activity type and confidence come from the "Motion" preferences
 * file and the power state from the "pref" file. onDestroy cancels the alarms, removes updates,
 * stops the scan and releases the wake lock.
 */
package com.selrania.gpstrackergtsfree.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.selrania.gpstrackergtsfree.R;
import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.database.LocationGPSDBReceiver;
import com.selrania.gpstrackergtsfree.motion.ActivityRecognitionScanner;
import com.selrania.gpstrackergtsfree.opengts.OpenGtsSender;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;
import com.selrania.gpstrackergtsfree.utilities.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service that requests location updates, stores accepted locations in the database and schedules the upload and cleaning jobs
 */
@SuppressLint("SimpleDateFormat")
public class GPSStartService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    private String logTag = getClass().getSimpleName();
    /**
     * Built with this service when the instance is created. Its scan is started in onStartCommand,
     * then stopped and set to null in onDestroy.
     */
    ActivityRecognitionScanner activityMonitor = new ActivityRecognitionScanner(GPSStartService.this);

    /**
     * The managers and PendingIntents are kept so that onDestroy can cancel the same alarms
     * onStartCommand registered. The send pair stays null when no send alarm was scheduled.
     */
    private AlarmManager cleanupAlarmManager = null;
    private PendingIntent cleanupIntent = null;
    private AlarmManager sendAlarmManager = null;
    private PendingIntent sendIntent = null;
    /**
     * Acquired at the end of onStartCommand and released either by the next start or by onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Stays null when Play Services is unavailable on the first start. Both teardown paths check
     * for null before using it.
     */
    private LocationClient locationClient;
    private LocationRequest locationRequest;
    /**
     * Set after each saveLocation to the highest location id reported by the database, and logged
     * there.
     */
    String latestInsertedId;


    /*
     * Get string name representing an activity Id
     */
    private static String getActivityName(Context context, int detectedActivityType) {

        // DetectedActivity.UNKNOWN and any unlisted type fall back to R.string.unknown.
        String name = context.getString(R.string.unknown);

        // Turns a DetectedActivity type, read from ReturnInt in the Motion preferences, into the
        // localized label that saveLocation stores in the row. The value 99 maps to the
        // failed_to_send_to_server string.
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE: {
                name = context.getString(R.string.vehicle);
                break;
            }
            case DetectedActivity.ON_BICYCLE: {
                name = context.getString(R.string.bicycle);
                break;
            }
            case DetectedActivity.ON_FOOT: {
                name = context.getString(R.string.walking);
                break;
            }
            case DetectedActivity.STILL: {
                name = context.getString(R.string.still);
                break;
            }
            case DetectedActivity.TILTING: {
                name = context.getString(R.string.tilting);
                break;
            }
            case 99: {
                name = context.getString(R.string.failed_to_send_to_server);
                break;
            }
        }

        return name;
    }

    /*
    * Check distance between two locations
     */

    public Boolean isFarFromLastLocation(Context context, Location currentLocation, float distanceDiff) {

        // Returns true when the fix is at least distanceDiff meters from the newest stored row. It
        // also returns true when there is no stored row or no cursor, so the first fix is kept. It
        // returns false when reading or parsing the stored row throws. Example: with distanceDiff
        // 200, a stored point 150 m away gives false and one 250 m away gives true.
        Boolean result;
        // distanceBetween writes the distance in meters to index 0, and bearings to indices 1 and
        // 2 when the array has room. Only index 0 is read.
        float[] distance = new float[3];
        Location lastLocation = new Location("");
        LocationDatabase dbClient = new LocationDatabase(context);
        dbClient.open();
        Cursor cursor = dbClient.queryLatestLocation();

        try {
            if (cursor != null) {
                cursor.moveToFirst();

                // Columns 1 and 2 hold latitude and longitude as the String.valueOf text that
                // saveLocation inserts, so Double.valueOf parses them back.
                if (cursor.getCount() > 0) {
                    // The latest saved location is avalible save it to application varables
                    lastLocation.setLatitude(Double.valueOf(cursor.getString(1)));
                    lastLocation.setLongitude(Double.valueOf(cursor.getString(2)));

                    // Cursor and database are closed before the distance math. Each branch closes
                    // them itself.
                    cursor.close();
                    dbClient.close();

                    Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), distance);
                    AppLogger.log(logTag, "Distance between the two locations " + distance[0] + " meters", context, false);
                    if (distance[0] >= distanceDiff) {
                        result = true;
                    } else {
                        result = false;
                    }

                } else {
                    cursor.close();
                    dbClient.close();
                    result = true;
                }
            } else {
                dbClient.close();
                result = true;
            }
        } catch (Exception e) {
            cursor.close();
            dbClient.close();
            AppLogger.log(logTag, "Exeption " + e.getMessage(), context, true);
            result = false;
        }

        return result;
    }

    /**
     * Returning null means the service can only be started, not bound. Its lifetime runs from
     * onStartCommand to onDestroy.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A single try covers every teardown step, so an exception stops all the steps that come
        // after it. Place new steps with that order in mind.
        try {
            Log.d(logTag, "ondestroy");
            // Cancelling needs an equal PendingIntent. The one kept from onStartCommand removes
            // the cleanup alarm registered there.
            cleanupAlarmManager.cancel(cleanupIntent);
            AppLogger.log(logTag, "Cancel schedule job for location updates and db maintenance", GPSStartService.this, false);

            // The send alarm exists only when onStartCommand scheduled it, whatever the interval
            // setting says now.
            if (sendAlarmManager != null) {
                sendAlarmManager.cancel(sendIntent);
                AppLogger.log(logTag, "Cancel schedule job sending positions to server", GPSStartService.this, false);
            }

            // Updates are removed only from a connected client. disconnect is called either way.
            // Without Play Services there is no client.
            if (locationClient != null) {
                if (locationClient.isConnected()) {
                    locationClient.removeLocationUpdates(this);
                }
                locationClient.disconnect();
            }
            // These two calls undo the last two steps of onStartCommand.
            activityMonitor.stopScan();
            wakeLock.release();

            // set initial values to null
            locationClient = null;
            locationRequest = null;

            cleanupAlarmManager = null;
            activityMonitor = null;

        } catch (Exception e) {
            AppLogger.log(logTag, "Exeption " + e.getMessage(), GPSStartService.this, true);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // autostart stays null until the preference is read. Its value picks the return code at
        // the end.
        Boolean autostart = null;

        try {
            Log.d(logTag, "onStartCommand");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // get values from settings
            autostart = sharedPreferences.getBoolean("AutostartService", false);
            Boolean useOnlyMobileNetwork = sharedPreferences.getBoolean("UseMobileNetworkPosition", false);
            // Both intervals are stored as strings of seconds. A non-numeric value throws into the
            // catch below, and the rest of the setup is skipped.
            long updateInterval = Long.parseLong(sharedPreferences.getString("UpdateInterval", "300"));
            long sendInterval = Long.parseLong(sharedPreferences.getString("SendToServerInterval", "300"));

            // A repeated start lets go of the running client's updates and wake lock first, as onDestroy does.
            if (locationClient != null) {
                if (locationClient.isConnected()) {
                    locationClient.removeLocationUpdates(this);
                }
                locationClient.disconnect();
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // This call returns ConnectionResult.SUCCESS or an error code. On an error the code is
            // logged and no new client is created, so no updates are requested on this start.
            int checkLocationPlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            if (checkLocationPlayServices == ConnectionResult.SUCCESS) {

               // The service is passed as both the connection callback and the failure listener,
               // so onConnected, onDisconnected and onConnectionFailed receive this client's
               // events.
               locationClient = new LocationClient(this, this, this);

                // Connect to the client.
                locationClient.connect();

             } else {
                AppLogger.log(this.logTag, "Google Play Service Error " + checkLocationPlayServices, GPSStartService.this, true);
            }

            // Set configuration
            locationRequest = LocationRequest.create();

            // connect() only starts the connection, and onConnected later reads locationRequest,
            // which this block fills in. Intervals are in milliseconds. UpdateInterval 5 asks for
            // 6000 ms with a 5000 ms fastest interval. Otherwise 300 gives 300000 ms with 299000
            // ms fastest, and 1 gives 1000 ms with 0 ms fastest.
            if (updateInterval == 5) {
                locationRequest.setInterval(updateInterval*1200); // Set the update interval
                locationRequest.setFastestInterval(updateInterval*1000); // Set the fastest update interval
            } else {
                locationRequest.setInterval(updateInterval*1000); // Set the update interval
                locationRequest.setFastestInterval(updateInterval*1000-1000); // Set the fastest update interval
            }
            // UseMobileNetworkPosition chooses balanced power accuracy in place of high accuracy.
            if (useOnlyMobileNetwork) {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            } else {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }

            // Start schedule for sending positions to GTS server (IF value is not 1 = Send on each position to server)
            if (sendInterval > 1) {

                ////////////// Alarm to send positions to GTS server //////////////////////////
                sendAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                // SendToServerInterval 1 leaves this alarm unset because onLocationChanged uploads
                // after each save, and 0 or less sets no upload timer at all. Example: 300 fires
                // first after 300000 ms of elapsed realtime, then every 300000 ms, waking the
                // device.
                Intent sendIntent_ = new Intent(this, SendToServerTimer.class);
                // Request code 1 here and 2 for cleanup. With flags 0, a repeated start gets back
                // the matching existing PendingIntent, so setRepeating replaces the earlier alarm
                // instead of adding a second one.
                sendIntent = PendingIntent.getBroadcast(this, 1, sendIntent_, 0);
                long triggerTime = SystemClock.elapsedRealtime() + sendInterval * 1000;
                sendAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, sendInterval * 1000, sendIntent);
                AppLogger.log(logTag, "Schedule send to server job", GPSStartService.this, false);

            }

            ///////////////////// Alarm to run cleaning service ////////////////////////////////////
            cleanupAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // The cleanup broadcast goes to LocationGPSDBReceiver whatever the settings say. It
            // fires first 60000 ms after the start and then every 36000000 ms, which is 10 hours.
            Intent cleanupIntent_ = new Intent(this, LocationGPSDBReceiver.class);
            cleanupIntent = PendingIntent.getBroadcast(this, 2, cleanupIntent_, 0);
            long triggerTime = SystemClock.elapsedRealtime() + 60 * 1000;
            cleanupAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, 10 * 60 * 60 * 1000, cleanupIntent);
            AppLogger.log(logTag, "Schedule cleaning job", GPSStartService.this, false);


            // Activity scanning runs for the life of the service until stopScan in onDestroy.
            activityMonitor.startScan();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running with the screen off. It is released in
            // onDestroy or by the next start.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
            wakeLock.acquire();

        } catch (Exception e) {
            AppLogger.log(logTag, "Exeption " + e.getMessage(), GPSStartService.this, true);
        }
        // START_STICKY asks the system to recreate the service after it is killed when
        // AutostartService is on. START_NOT_STICKY lets it stay stopped.
        return autostart ? START_STICKY : START_NOT_STICKY;
    }



    /*
     * Called by Location Services when the request to connect the client finishes successfully. At this point, you can request the current location or start periodic updates
     */
    @Override
    public void onConnected(Bundle bundle) {

        // Request the locations based on id's and settings in the request
        locationClient.requestLocationUpdates(locationRequest, this);

    }

    /*
     * Called by Location Services if the connection to the location client drops because of an error.
     */

    @Override
    public void onDisconnected() {
        // A dropped connection is only logged. Nothing here reconnects, so updates stop until the
        // next onStartCommand builds a new client.
        Log.i(logTag, "onDisconnected");
    }

    /*
     * Called by Location Services if the attempt to Location Services fails.
     */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The ConnectionResult is only logged, not resolved, so no updates arrive for this start.
        Log.i(logTag, "onConnectionFailed");
    }

    /**
     * Checks run in this order: activity (shouldLogLocation), power, accuracy, then distance, and
     * only a fix that passes all four is saved. Settings are read again on every fix, so changes
     * apply without a restart.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            if (shouldLogLocation()) {

                Log.i(logTag, "onHandleIntent " + location.getLatitude() + "," + location.getLongitude());

                // Access to saved variables from Settings
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                Boolean doNotLogOnBattery = preferences.getBoolean("DoNotLogOnBattery", false);
                // Both thresholds are in meters, stored as whole-number strings with a default of
                // 200. They are parsed before the try below.
                float accuracy = Long.parseLong(preferences.getString("Accuracy", "200"));
                float locationDiff = Long.parseLong(preferences.getString("LocationDiff", "200"));

                // get info about power from shared pref
                String powerFile = "pref";
                SharedPreferences powerPref = getSharedPreferences(powerFile, Context.MODE_PRIVATE);
                // The power state is a string in the private "pref" file, with "No" when it is
                // absent. Only the exact value "No" counts as on battery for the check below.
                String connectedToPower = powerPref.getString("ConnectedToPower", "No");

                try {

                    AppLogger.log(logTag, "Received a new location " + location.toString(), GPSStartService.this, false);

                    AppLogger.log(logTag, "Is device on power " + connectedToPower, GPSStartService.this, false);
                    if ((doNotLogOnBattery) && (connectedToPower.equals("No"))) {
                        AppLogger.log(logTag, "Do not save positions when not connected to power", GPSStartService.this, false);
                    } else {
                        if (location != null) {

                            // Check if position has required accuracy
                            if ((location.hasAccuracy()) && (location.getAccuracy() <= accuracy)) {
                                // Reached only when the fix reports an accuracy no larger than the
                                // threshold. With 200, a 35 m fix passes, while a 250 m fix or one
                                // with no accuracy goes to the else branch.
                                AppLogger.log(logTag, "Location has better accuracy than value " + accuracy + " meters", GPSStartService.this, false);

                                // Check if location is far enough from the last saved location
                                if (isFarFromLastLocation(GPSStartService.this, location, locationDiff)) {
                                    AppLogger.log(logTag, "Location is more than " + locationDiff + " meters from previous location save to db", GPSStartService.this, false);
                                    // The row is written before the immediate upload starts, so it
                                    // is already in the database when SendPositionsTask reads
                                    // unsent rows.
                                    saveLocation(location, GPSStartService.this);

                                    // If Upload Interval is 1 (meaning send each point to server directly) call sendpositionTask
                                    if (Long.parseLong(preferences.getString("SendToServerInterval", "300")) == 1) {
                                        // Each qualifying fix starts its own task, and the upload
                                        // runs off the main thread in doInBackground.
                                        SendPositionsTask sendPositionsTask = new SendPositionsTask(GPSStartService.this);
                                        sendPositionsTask.execute(new Void[0]);
                                    }
                                } else {

                                    AppLogger.log(logTag, "Location is less than " + locationDiff + " meters from previous location do not save location", GPSStartService.this, false);
                                }
                            } else {
                                AppLogger.log(logTag, "Position has not accuracy required", GPSStartService.this, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.log(logTag, "Exeption " + e.getMessage(), GPSStartService.this, true);
                }
            } else {
                AppLogger.log(logTag, "Do not log location due to incorect activity", GPSStartService.this, false);
            }

        }
    }


    /**
     * Raw AsyncTask that uploads every row returned by LocationDatabase.queryUnsent to the OpenGTS
     * server configured in settings, with one OpenGtsSender.send call per row. Its body matches
     * SendToServerTimer.SendPositionsTask line for line.
     */
    public class SendPositionsTask extends AsyncTask

    {
        Context context;

        public SendPositionsTask(Context context) {
            this.context = context;
        }

        /**
         * Reads the server settings, then walks the cursor from the first row. It refills one
         * reused Location for each row and passes it to the sender together with the row id. It
         * always returns null.
         */
        protected String sendStoredLocations(Void... voids) {

            Location currentLocationSend = new Location("");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Get the log values from application settings
            String serverAddress = sharedPreferences.getString("OpenGTSServer", "");
            String username = sharedPreferences.getString("OpenGTSServerUsername", "");
            Boolean useSSL = sharedPreferences.getBoolean("UseSSL",false);
            Boolean useSSLallCert = sharedPreferences.getBoolean("UseSSLAllCert",false);

            AppLogger.log(logTag, "Server address " + serverAddress, context, false);
            // An empty or non-numeric port ends the task, and every row stays unsent.
            Integer serverPort;
            try {
                serverPort = Integer.parseInt(sharedPreferences.getString("OpenGTSServerPort", "8080"));
            } catch (NumberFormatException e) {
                AppLogger.log(logTag, "Exeption " + e.getMessage(), context, true);
                return null;
            }
            AppLogger.log(logTag, "Server port " + Integer.toString(serverPort), context, false);
            String serverPath = sharedPreferences.getString("OpenGTSServerPath", "");
            AppLogger.log(logTag, "Server path " + serverPath, context, false);
            String openGTSdeviceId = sharedPreferences.getString("OpenGTSServerdeviceId", "");
            AppLogger.log(logTag, "Device id " + openGTSdeviceId, context, false);

            OpenGtsSender sender = new OpenGtsSender();

            LocationDatabase dbClient = new LocationDatabase(context);
            dbClient.open();
            Cursor cursor = dbClient.queryUnsent();

            // Check if cursor is not null
            if (cursor != null) {
                // moveToFirst followed by a loop bounded by the count and moveToNext visits each
                // row once. With zero rows the loop body never runs.
                cursor.moveToFirst();
                for (int cc = 0; cc < cursor.getCount(); cc++) {

                    // Column 0 is the row id. If that holds, the other indices match
                    // saveLocation's argument order: 1 to 6 are latitude, longitude, accuracy,
                    // altitude, bearing and speed as text, 9 is the fix time in ms, 18 is the
                    // device id and 20 is the activity name.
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

                    // Send failures are caught for each row, so the loop moves on to the next row.
                    try {

                        AppLogger.log(logTag, "Send location to GTS server", context, false);
                        sender.send(currentLocationSend, serverAddress, serverPort, serverPath, openGTSdeviceId, username, locationId, context, useSSL, useSSLallCert, unitCode, activity);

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
            // execute is called with new Void[0], which Java passes as the params array itself, so
            // the cast to Void[] holds.
            return sendStoredLocations((Void[]) params);
        }

    }


    public void saveLocation(Location location, Context context) {

        // These values come from the fix. The date and time strings below come from the device
        // clock at save time, so they can differ from the fix time stored as datetime.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double altitude = location.getAltitude();
        double speed = location.getSpeed();
        double bearing = location.getBearing();
        double accuracy = location.getAccuracy();
        Long datetime = location.getTime();

        SimpleDateFormat formatter_date = new SimpleDateFormat("yyyy-MM-dd");
        Date now_date = new Date();
        String date = formatter_date.format(now_date);

        SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm:ss");
        Date now_time = new Date();
        String time = formatter_time.format(now_time);

        try {
            String deviceId = String.valueOf(DeviceInfo.getDeviceId(context));
            int satelliteNumber = 0;

            try {
                // Null extras make this throw, and the exception is ignored, leaving 0. A missing
                // key also gives 0.
                satelliteNumber = location.getExtras().getInt("satellites");
            } catch (Exception ex) {

            }

            // Activity type and confidence come from the private Motion preferences, each
            // defaulting to 0. The type is stored as its label from getActivityName.
            SharedPreferences p = this.getSharedPreferences("Motion", Context.MODE_PRIVATE);
            int prob = p.getInt("Prob", 0);
            int typeActivity = p.getInt("ReturnInt", 0);
            String activityName = getActivityName(this, typeActivity);

            LocationDatabase dbClient = new LocationDatabase(context);
            dbClient.open();
            // The argument order sets the column positions that the upload tasks read by index.
            // The "No" and empty-string arguments are the same fixed values for every new row.
            dbClient.insertLocation(
                    String.valueOf(latitude),
                    String.valueOf(longitude),
                    String.valueOf(accuracy),
                    String.valueOf(altitude),
                    String.valueOf(bearing),
                    String.valueOf(speed),
                    "",
                    "GPS",
                    String.valueOf(datetime),
                    date,
                    time,
                    "No",
                    "",
                    "No",
                    "",
                    "No",
                    "",
                    deviceId,
                    String.valueOf(satelliteNumber),
                    activityName,
                    String.valueOf(prob)
            );

            AppLogger.log(logTag, "Location is inserted into DB", context, false);
            // The highest id right after the insert is taken to be this row's id.
            latestInsertedId = dbClient.queryMaxLocationId();
            AppLogger.log(logTag, "Latest inserted primary key id is " + latestInsertedId, context, false);
            dbClient.close();

        } catch (Exception e) {
            AppLogger.log(logTag, "Exeption " + e.getMessage(), context, true);
        }


    }

    /**
     * Check if Location should be logged or not by checking activity is in list
     *
     * @return Boolean
     */
    public Boolean shouldLogLocation() {

        Boolean result = false;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean useActivityBasedGPS = sharedPreferences.getBoolean("UseActivityBasedGPS", false);
        Boolean logwhenActivityWalking = sharedPreferences.getBoolean("LogWhenActivityWalking", false);
        Boolean logwhenActivityVehicle = sharedPreferences.getBoolean("LogWhenActivityVehicle", false);
        Boolean logwhenActivityBicycle = sharedPreferences.getBoolean("LogWhenActivityBicycle", false);
        Boolean logwhenActivityTilting = sharedPreferences.getBoolean("LogWhenActivityTilting", false);
        Boolean logwhenActivityStill = sharedPreferences.getBoolean("LogWhenActivityStill", false);
        Boolean logwhenActivityUnknown = sharedPreferences.getBoolean("LogWhenActivityUnknown", false);
        Boolean logWhenActivityNotConnected = sharedPreferences.getBoolean("LogWhenActivityNotConnected", false);


        SharedPreferences p = this.getSharedPreferences("Motion", Context.MODE_PRIVATE);
        // Every activity setting defaults to false, so with UseActivityBasedGPS on and nothing
        // enabled, no fix passes. When Motion has no ReturnInt, the type reads as 0, the value of
        // DetectedActivity.IN_VEHICLE.
        int typeActivity = p.getInt("ReturnInt", 0);

        // With UseActivityBasedGPS off, every location passes. Otherwise the last stored activity
        // type must match an enabled setting. 99 pairs with LogWhenActivityNotConnected.
        if (!useActivityBasedGPS) {
            result = true;
        } else {
            if ((logwhenActivityWalking) && (typeActivity == DetectedActivity.ON_FOOT)) {
                result = true;
            } else if ((logwhenActivityVehicle) && (typeActivity == DetectedActivity.IN_VEHICLE)) {
                result = true;
            } else if ((logwhenActivityBicycle) && (typeActivity == DetectedActivity.ON_BICYCLE)) {
                result = true;
            } else if ((logwhenActivityTilting) && (typeActivity == DetectedActivity.TILTING)) {
                result = true;
            } else if ((logwhenActivityStill) && (typeActivity == DetectedActivity.STILL)) {
                result = true;
            } else if ((logwhenActivityUnknown) && (typeActivity == DetectedActivity.UNKNOWN)) {
                result = true;
            } else if ((logWhenActivityNotConnected) && (typeActivity == 99)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;

    }

}
