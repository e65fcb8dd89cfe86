package com.selrania.gpstrackergtsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.selrania.gpstrackergtsfree.location.GPSStartService;
import com.selrania.gpstrackergtsfree.location.SendToServerTimer;
import com.selrania.gpstrackergtsfree.wifi.WifiReceiver;

import opengts.OpenGtsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Every way of uploading, against the OpenGTS stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    Context context = RuntimeEnvironment.getApplication();
    OpenGtsServer server;
    long now = System.currentTimeMillis();

    /**
     * Writes every OpenGTS preference for the server just started, so a test that restarts the
     * server, for example with https, must call this again to pick up the new port and the UseSSL
     * flag.
     */
    void serve(boolean https) throws Exception {
        server = OpenGtsServer.start(0, "/gprmc/Data", https);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("OpenGTSServer", "127.0.0.1").putString("OpenGTSServerPort", String.valueOf(server.port()))
                .putString("OpenGTSServerPath", "/gprmc/Data").putString("OpenGTSServerdeviceId", "dev1")
                .putBoolean("UploadDataToGTS", true).putBoolean("UseSSL", https).commit();
    }

    @Before
    public void setUp() throws Exception {
        serve(false);
        // The rows are a minute apart; the test of the data page finds the newer row, at -33.9, as
        // the second position the server received.
        Rows.insert(context, "52.5", "13.1", now - 60000, "No");
        Rows.insert(context, "-33.9", "-18.4", now, "No");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    void awaitAllSent() throws InterruptedException {
        // Both setUp rows must be marked sent and the server must hold exactly two positions; a
        // test that adds rows passes its own count to Rows.await instead.
        Rows.await(() -> Rows.count(context, "No") == 0 && server.positions.size() == 2);
    }

    static void confirmSend(MainActivity activity) {
        activity.findViewById(R.id.btn_SendPosToServer).performClick();
        // The send button only opens a confirmation dialog; its positive button starts the send,
        // and idling lets the click's posted work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationDataPageSendsEveryUnsentRow() throws Exception {
        MainActivity activity = AppTest.start();
        AppTest.openDrawerItem(activity, 3);
        confirmSend(activity);
        awaitAllSent();
        assertEquals(-33.9, server.positions.get(1).latitude, 1e-6);
        assertEquals(-18.4, server.positions.get(1).longitude, 1e-6);

        confirmSend(activity);
        // With every row already sent, a second send finds nothing and shows the no-locations
        // toast.
        assertEquals(context.getString(R.string.no_locations_to_send_to_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingIsSentWithUploadOffOrAnInvalidServer() {
        MainActivity activity = AppTest.start();
        AppTest.openDrawerItem(activity, 3);
        set("UploadDataToGTS", false);
        confirmSend(activity);
        assertEquals(context.getString(R.string.no_locations_to_send_to_server), ShadowToast.getTextOfLatestToast());
        set("UploadDataToGTS", true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("OpenGTSServer", "bad host!").commit();
        // Resetting the toasts makes the next assertion depend on a toast from this send, not the
        // one just checked.
        ShadowToast.reset();
        confirmSend(activity);
        assertEquals(context.getString(R.string.no_locations_to_send_to_server), ShadowToast.getTextOfLatestToast());
        // An invalid host sends nothing, so both rows remain unsent.
        assertEquals(2, Rows.count(context, "No"));
    }

    @Test
    public void serviceAlarmUploadsUnlessWifiOnly() throws Exception {
        // An interval of 60 sets a send alarm repeating every 60000 ms, which the loop below picks
        // out by that interval.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SendToServerInterval", "60").commit();
        Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent sendIntent = new Intent(context, SendToServerTimer.class);
        set("UploadDataToGTSOnWiFi", true);
        new SendToServerTimer().onReceive(context, sendIntent);
        // The sleep gives any upload the receiver started time to reach the server before the test
        // checks that none arrived.
        Thread.sleep(300);
        assertEquals(0, server.positions.size());

        set("UploadDataToGTSOnWiFi", false);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == 60000) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        awaitAllSent();
    }

    void connect(int type, String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; otherwise a connected network of that type. The
        // SSID is set on the Wi-Fi connection info either way, wrapped in quotes the way Android
        // reports it.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Delivers a connectivity change; true when an upload ran (its notification shows). */
    boolean uploadOnConnectivityChange() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared first, so the result reflects only a notification
        // posted for this broadcast.
        notifications.cancelAll();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).size() > 0;
    }

    @Test
    public void wifiReceiverFollowsItsRules() throws Exception {
        // Each of the next four cases must skip the upload: no network, mobile data while
        // WiFi-only is on, a WiFi network other than the named "Home", and "Home" with uploading
        // off; both rows stay unsent throughout.
        connect(-1, "Home");
        assertTrue(!uploadOnConnectivityChange());
        connect(ConnectivityManager.TYPE_MOBILE, "");
        set("UploadDataToGTSOnWiFi", true);
        assertTrue(!uploadOnConnectivityChange());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("OnlyWhenOnWiFiName", "Home").commit();
        connect(ConnectivityManager.TYPE_WIFI, "\"Office\"");
        assertTrue(!uploadOnConnectivityChange());
        set("UploadDataToGTS", false);
        connect(ConnectivityManager.TYPE_WIFI, "\"Home\"");
        assertTrue(!uploadOnConnectivityChange());
        assertEquals(2, Rows.count(context, "No"));

        set("UploadDataToGTS", true);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No alarm exists before the upload, so the alarm found after it was scheduled by this
        // run, and its intent targets WifiReceiver.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(uploadOnConnectivityChange());
        awaitAllSent();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.uploaded_positions_using_wifi),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        Intent next = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(WifiReceiver.class.getName(), next.getComponent().getClassName());

        // With a new unsent row and WiFi-only off, mobile data uploads too, and the notification
        // carries the mobile data text instead.
        Rows.insert(context, "1.0", "2.0", now, "No");
        set("UploadDataToGTSOnWiFi", false);
        connect(ConnectivityManager.TYPE_MOBILE, "");
        assertTrue(uploadOnConnectivityChange());
        assertEquals(context.getString(R.string.uploaded_positions_using_mobile_data_network),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void eachSavedPositionIsSentWhenTheIntervalIsOne() throws Exception {
        // An interval of 1 sends each saved fix at once, so the server ends with three positions:
        // the two setUp rows, then this fix at index 2.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SendToServerInterval", "1").commit();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.5);
        fix.setLongitude(20.25);
        fix.setAccuracy(5);
        fix.setTime(now);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Rows.await(() -> Rows.count(context, "No") == 0 && server.positions.size() == 3);
        assertEquals(10.5, server.positions.get(2).latitude, 1e-6);
    }

    @Test
    public void verifyServerPageShowsUrlAndServerAnswer() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on before the page opens, and the fix is simulated later,
        // after a first attempt with none.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = AppTest.start();
        AppTest.openDrawerItem(activity, 5);
        activity.findViewById(R.id.btn_VeriftServer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_GetData).performClick(); // no fix yet: no URL to send
        activity.findViewById(R.id.btn_Verify).performClick();
        assertEquals(context.getString(R.string.no_data_to_send_to_server), ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.1);
        fix.setTime(1766000000000L); // an old fix keeps its own time
        shadowOf(locationManager).simulateLocation(fix);
        activity.findViewById(R.id.btn_GetData).performClick();
        String url = ((EditText) activity.findViewById(R.id.etCommand)).getText().toString();
        // The URL is built from the host, port, path and device id preferences, with the GPRMC
        // sentence URL-encoded in the gprmc parameter.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/gprmc/Data?id=dev1&code=0xF020&gprmc=%24GPRMC%2C193320.000%2CA"));
        activity.findViewById(R.id.btn_Verify).performClick();
        EditText response = activity.findViewById(R.id.etResponse);
        // The response field shows the response_ label followed by the server's reply, here OK.
        Rows.await(() -> response.getText().toString().equals(context.getString(R.string.response_) + "OK"));
        assertEquals(52.5, server.positions.get(0).latitude, 1e-6);

        // An empty device id makes Verify fail with a toast; Back then returns to the fragment
        // tagged toolFragment.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("OpenGTSServerdeviceId", "").commit();
        activity.findViewById(R.id.btn_Verify).performClick();
        assertEquals(context.getString(R.string.failed_to_send_to_server), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_Back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("toolFragment"));

        // With an empty port the URL has no port part and goes straight from the host to the path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("OpenGTSServerPort", "").commit();
        activity.findViewById(R.id.btn_VeriftServer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_GetData).performClick();
        assertTrue(((EditText) activity.findViewById(R.id.etCommand)).getText().toString().startsWith("http://127.0.0.1/gprmc"));
    }

    void sendByTimer() {
        new SendToServerTimer().onReceive(context, new Intent(context, SendToServerTimer.class));
    }

    /**
     * Counts the failure message in the log. Split with limit -1 keeps trailing empty pieces, so a
     * log holding the message twice gives 3 pieces and a count of 2, even when the message ends
     * the file. An unreadable log gives -1, which never equals a wanted count, so a waiting check
     * keeps waiting.
     */
    static int countFailures(java.io.File log) {
        try {
            return new String(java.nio.file.Files.readAllBytes(log.toPath())).split("Failed to send position to server", -1).length - 1;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    @Test
    public void selfSignedServerIsAcceptedOnlyWithAllCertificates() throws Exception {
        server.stop();
        // The server is restarted over HTTPS. Without UseSSLAllCert, each of the two rows fails
        // once and is logged, nothing reaches the server, and both rows stay unsent.
        serve(true);
        sendByTimer();
        java.io.File log = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "GPSTrackerGTS/app.log");
        Rows.await(() -> log.exists() && countFailures(log) == 2);
        assertEquals(2, Rows.count(context, "No"));
        assertEquals(0, server.positions.size());

        set("UseSSLAllCert", true);
        // Accepting all certificates lets the same timer run send both rows.
        sendByTimer();
        awaitAllSent();
    }

    @Test
    public void aRefusedRowStaysUnsentAndTheNextIsStillSent() throws Exception {
        // A row with latitude NaN is refused; it must stay unsent while the two valid rows still
        // reach the server.
        Rows.insert(context, "NaN", "13.1", now, "No");
        sendByTimer();
        Rows.await(() -> Rows.count(context, "No") == 1 && server.positions.size() == 2);
    }

    @Test
    public void gprmcSentenceCarriesTheFixAndItsChecksum() {
        // The expected sentence holds the fix in GPRMC form. Latitude 52.5 S becomes 5230.00000
        // (52 degrees and 0.5 × 60 = 30 minutes), and longitude 8.0875 E becomes 805.25000 (8
        // degrees and 0.0875 × 60 = 5.25 minutes). Speed 10 m/s becomes 19.438445 knots (10 × 3600
        // / 1852), the bearing 90 is the course, and *13 closes the sentence as its checksum.
        Location fix = new Location("gps");
        fix.setLatitude(-52.5);
        fix.setLongitude(8.0875);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setTime(1766000000000L);
        assertEquals("$GPRMC,193320.000,A,5230.00000,S,805.25000,E,19.438445,90.000000,171225,,*13",
                VerifyServerFragment.buildGprmcSentence(fix));
    }
}
