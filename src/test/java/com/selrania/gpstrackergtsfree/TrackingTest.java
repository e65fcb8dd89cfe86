/*
 * Exercises GPSStartService and the receivers and pages that react to it under Robolectric:
 * starting and stopping tracking, which fixes are saved, start on boot, database cleaning,
 * activity recognition, and the status and map pages. Each test first writes shared preferences,
 * because the code under test reads them when a command, fix or broadcast arrives. It then drives
 * that code through the LocationManager, AlarmManager and PowerManager shadows and idles the main
 * looper before checking. Results are read back through the location database, the shadows and
 * Rows, and every fix comes from fix(), which gives each one a later time than the last.
 */
package com.selrania.gpstrackergtsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.database.LocationGPSDBReceiver;
import com.selrania.gpstrackergtsfree.location.GPSStartService;
import com.selrania.gpstrackergtsfree.motion.ActivityRecognitionIntentService;
import com.selrania.gpstrackergtsfree.motion.ActivityRecognitionScanner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The tracking service and the background events around it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * JUnit makes a new instance for each test method, so these fields are set up anew every time;
     * now is the base from which fix() hands out increasing times.
     */
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    long now = System.currentTimeMillis();

    /**
     * Builds a GPS fix with the given position and an accuracy in metres. Each call takes the
     * current value of now and then increments it, so two fixes made in a row differ by exactly 1
     * ms and the later one is the latest in the database.
     */
    Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(now++);
        return location;
    }

    @Test
    public void serviceStartsTrackingAndStopsOnDestroy() {
        preferences.edit().putBoolean("AutostartService", true).putString("SendToServerInterval", "120").commit();
        ServiceController<GPSStartService> controller = Robolectric.buildService(GPSStartService.class).create();
        // With AutostartService true the service must return START_STICKY; the false case further
        // down expects START_NOT_STICKY. The null intent matches what a system restart of a sticky
        // service delivers.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The interval of the first GPS request is pinned at 299000 ms.
        assertEquals(299000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        java.util.Set<Long> intervals = new java.util.HashSet<>();
        // Only the set of repeat intervals is compared, not their order or count. 120000 ms is the
        // send interval of "120" times 1000, and 36000000 ms is a second alarm that must also be
        // present.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            intervals.add(alarm.getIntervalMs());
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList(120000L, 36000000L)), intervals);
        // The wake lock from the first start is kept so the test can check that the restart
        // releases it.
        PowerManager.WakeLock firstWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(firstWakeLock.isHeld());

        // Started again while tracking (the app opened, SMS START): still one listener, one wake lock.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // A repeat start releases the old wake lock and acquires a new one, so only one lock is
        // held at a time.
        assertFalse(firstWakeLock.isHeld());
        PowerManager.WakeLock secondWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(secondWakeLock.isHeld());

        // SMS STOP starts the service and stops it before the new client has connected; the
        // interval was set to 1 meanwhile, and the send alarm still goes.
        controller.get().onStartCommand(null, 0, 3);
        preferences.edit().putString("SendToServerInterval", "1").commit();
        // destroy must cancel every alarm, including the 120 s send alarm, even though the
        // preference now reads 1, the value that, as the later case shows, sets no send alarm.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse(secondWakeLock.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // A fix simulated after destroy must add no unsent row, which shows the listener is really
        // gone.
        shadowOf(locationManager).simulateLocation(fix(50, 10, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Rows.count(context, "No"));

        // The reverse case: no autostart and network positioning on, so a listener is registered
        // on the network provider and the service returns START_NOT_STICKY.
        preferences.edit().putBoolean("AutostartService", false).putBoolean("UseMobileNetworkPosition", true).commit();
        controller = Robolectric.buildService(GPSStartService.class).create();
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Started with interval 1 (no send alarm), stopped after a change to 300: all is let go.
        preferences.edit().putString("SendToServerInterval", "300").commit();
        controller.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aSimulatedFixIsStoredWithItsDetails() {
        // The Motion preferences hold the last detected activity and its probability; the saved
        // row must copy them, with ON_FOOT stored as "Walking" and 70 as "70".
        context.getSharedPreferences("Motion", 0).edit().putInt("ReturnInt", DetectedActivity.ON_FOOT).putInt("Prob", 70).commit();
        // ANDROID_ID is set so the row's device column can be checked against "phone42".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone42");
        Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Location location = fix(52.5, 13.1, 10);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 9);
        location.setExtras(extras);
        // The satellites extra of 9 must reach the row as "9".
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        LocationDatabase db = new LocationDatabase(context);
        db.open();
        // Columns are read by index (1 latitude, 9 fix time, 12 sent flag, 18 to 21 device id,
        // satellites, activity name and probability), so changing the table's column order breaks
        // these checks.
        Cursor row = db.queryLatestLocation();
        assertTrue(row.moveToFirst());
        assertEquals("52.5", row.getString(1));
        assertEquals(String.valueOf(location.getTime()), row.getString(9));
        assertEquals("No", row.getString(12));
        assertEquals(Arrays.asList("phone42", "9", "Walking", "70"),
                Arrays.asList(row.getString(18), row.getString(19), row.getString(20), row.getString(21)));
        row.close();
        db.close();
    }

    /**
     * Calls onLocationChanged directly, bypassing the LocationManager, and returns how many unsent
     * rows the call added: 1 when the fix passed every filter, 0 when one dropped it.
     */
    int savedAfter(GPSStartService service, Location location) {
        int before = Rows.count(context, "No");
        service.onLocationChanged(location);
        return Rows.count(context, "No") - before;
    }

    @Test
    public void filtersDecideWhichFixesAreSaved() {
        GPSStartService service = Robolectric.buildService(GPSStartService.class).create().get();
        // Accuracy 250 m is rejected and 200 m kept. After that, a fix 0.001 degree of latitude
        // (about 111 m) from the saved one is dropped, while one 0.002 degree (about 222 m) away
        // is kept; the cut-off is pinned only between these values.
        assertEquals(0, savedAfter(service, fix(50, 10, 250)));
        assertEquals(1, savedAfter(service, fix(50, 10, 200)));
        assertEquals(0, savedAfter(service, fix(50.001, 10, 20)));
        assertEquals(1, savedAfter(service, fix(50.002, 10, 20)));

        // With activity-based GPS and walking-only logging on, the same position is dropped while
        // Motion reports STILL and saved once it reports ON_FOOT.
        preferences.edit().putBoolean("UseActivityBasedGPS", true).putBoolean("LogWhenActivityWalking", true).commit();
        context.getSharedPreferences("Motion", 0).edit().putInt("ReturnInt", DetectedActivity.STILL).commit();
        assertEquals(0, savedAfter(service, fix(51, 10, 20)));
        context.getSharedPreferences("Motion", 0).edit().putInt("ReturnInt", DetectedActivity.ON_FOOT).commit();
        assertEquals(1, savedAfter(service, fix(51, 10, 20)));

        preferences.edit().putBoolean("DoNotLogOnBattery", true).commit();
        // The broadcast must be idled through so that its receiver records "No" before the next
        // fix arrives.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // ConnectedToPower lives in the "pref" file, separate from the default preferences that
        // hold DoNotLogOnBattery.
        assertEquals("No", context.getSharedPreferences("pref", 0).getString("ConnectedToPower", null));
        assertEquals(0, savedAfter(service, fix(52, 10, 20)));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, savedAfter(service, fix(52, 10, 20)));
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostart() {
        // Without AutostartService a boot broadcast starts nothing; once the flag is true, the
        // next boot starts GPSStartService.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        preferences.edit().putBoolean("AutostartService", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GPSStartService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cleaningDeletesOldRowsAndNotifies() {
        // 5 * 24 * 3600 is the int 432000; multiplying by 1000L makes the result a long, 432000000
        // ms, so nothing overflows.
        long fiveDaysAgo = now - 5 * 24 * 3600 * 1000L;
        Rows.insert(context, "1", "1", fiveDaysAgo, "No");
        Rows.insert(context, "2", "2", fiveDaysAgo, "Yes");
        Rows.insert(context, "3", "3", now, "No");
        // With NeverDeleteUnSentLocation on, only the sent row is removed despite its age; both
        // unsent rows stay, including the five-day-old one.
        preferences.edit().putBoolean("NeverDeleteUnSentLocation", true).commit();
        // An explicit broadcast to the receiver runs the cleaning; the later runs call onReceive
        // directly with an empty intent, so no action string is needed.
        context.sendBroadcast(new Intent(context, LocationGPSDBReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Rows.count(context, "Yes"));
        assertEquals(2, Rows.count(context, "No"));

        // Keeping 6 days leaves the five-day-old unsent row; keeping 4 days deletes it, leaving
        // only the current row.
        preferences.edit().putBoolean("NeverDeleteUnSentLocation", false).putString("DataNrDays", "6").commit();
        new LocationGPSDBReceiver().onReceive(context, new Intent());
        assertEquals(2, Rows.count(context, "No"));
        preferences.edit().putString("DataNrDays", "4").commit();
        new LocationGPSDBReceiver().onReceive(context, new Intent());
        assertEquals(1, Rows.count(context, "No"));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cleaning posts a notification whose tap intent carries Fragment = 3.
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.database_cleaning_has_been_run), shadowOf(shown).getContentTitle());
        assertEquals(3, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("Fragment", 0));
    }

    @Test
    public void detectedActivityIsStoredAndAFailedStopMarksNotConnected() throws Exception {
        SharedPreferences motion = context.getSharedPreferences("Motion", 0);
        ActivityRecognitionScanner scanner = new ActivityRecognitionScanner(context);
        // startScan followed at once by stopScan, before the looper runs, leaves 99 as the
        // activity and 100 as the probability; a second stopScan after idling keeps 99.
        scanner.startScan();
        scanner.stopScan();
        assertEquals(99, motion.getInt("ReturnInt", 0));
        assertEquals(100, motion.getInt("Prob", 0));

        shadowOf(Looper.getMainLooper()).idle();
        scanner.stopScan();
        assertEquals(99, motion.getInt("ReturnInt", 0));

        Intent result = new Intent(context, ActivityRecognitionIntentService.class).putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(DetectedActivity.STILL, 20),
                        new DetectedActivity(DetectedActivity.IN_VEHICLE, 75))));
        // Of the two detected activities, the one with the higher confidence (IN_VEHICLE at 75
        // over STILL at 20) is stored with its probability. An IntentService handles its work on a
        // worker thread, so the result is waited for rather than read at once.
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, result).create().startCommand(0, 1);
        Rows.await(() -> motion.getInt("ReturnInt", 0) == DetectedActivity.IN_VEHICLE && motion.getInt("Prob", 0) == 75);
    }

    @Test
    public void statusPageShowsTheDatabaseAndRefreshesOnItsTimer() throws Exception {
        // The one row, marked sent, fills the labels on first load: total 1, sent 1, latitude
        // 52.5.
        Rows.insert(context, "52.5", "13.1", now - 1000, "No");
        LocationDatabase db = new LocationDatabase(context);
        db.open();
        db.markSentToOts("1");
        db.close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Number of positions: 1", ((TextView) activity.findViewById(R.id.lblTotal)).getText().toString());
        assertEquals("Positions sent to server: 1", ((TextView) activity.findViewById(R.id.lblSent)).getText().toString());
        assertEquals("Latitude: 52.5", ((TextView) activity.findViewById(R.id.lblLatitude)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.lblLastSent)).getText().toString().startsWith("Last sent to server: 20"));

        Rows.insert(context, "-1.5", "2.5", now, "No");
        // Running a RefreshTask by hand has the effect of one timer tick: the new unsent row is
        // counted and the latest longitude becomes 2.5.
        new RefreshTask(activity).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Positions not sent to server: 1", ((TextView) activity.findViewById(R.id.lblNotSent)).getText().toString());
        assertEquals("Longitude: 2.5", ((TextView) activity.findViewById(R.id.lblLongitude)).getText().toString());

        // The map stops the timer; back from it, the page refreshes again.
        AppTest.openDrawerItem(activity, 2);
        Rows.insert(context, "3.5", "4.5", now, "No");
        // No task is run by hand this time, so the label reaching 4.5 shows that restart and
        // resume started the refresh timer again.
        controller.pause().stop().restart().resume();
        TextView longitude = activity.findViewById(R.id.lblLongitude);
        Rows.await(() -> longitude.getText().toString().equals("Longitude: 4.5"));
        controller.pause().stop().destroy();
        // After destroy the private timer must be cancelled; java.util.Timer throws
        // IllegalStateException when asked to schedule on a cancelled timer.
        java.util.Timer timer = ReflectionHelpers.getField(activity, "timer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new RefreshTask(activity), 0));
    }

    @Test
    public void mapShowsTheLatestPositionOrSaysThereIsNone() {
        // With an empty database the map only shows a toast; with one row, the WebView URL carries
        // its latitude and longitude as mlat and mlon.
        Robolectric.buildActivity(MapActivity.class).setup();
        assertEquals(context.getString(R.string.no_location_found_please_try_later), ShadowToast.getTextOfLatestToast());
        Rows.insert(context, "52.5", "13.1", now, "No");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        String url = shadowOf((WebView) map.findViewById(R.id.webViewMap)).getLastLoadedUrl();
        assertTrue(url, url.contains("mlat=52.5&mlon=13.1"));
    }
}
