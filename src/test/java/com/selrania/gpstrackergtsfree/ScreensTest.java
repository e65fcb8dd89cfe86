/*
 * Robolectric tests for each page of MainActivity, reached through the drawer as a user would.
 * Rows are stored through Rows.insert and counted straight from the database. Pages are opened by
 * clicking drawer positions 3 to 7, and dialogs are answered through the latest AlertDialog. Work
 * that the activity or a page posts is run by idling the main looper. The activity's timer is
 * stopped whenever a test replaces the activity or finishes. The last test checks DateFormatter
 * without any activity.
 */
package com.selrania.gpstrackergtsfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Each screen's own job, reached from MainActivity's drawer as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The activity most recently built by start, kept so that its timer can be stopped.
     */
    private MainActivity activity;

    @After
    public void stopTimer() {
        if (activity != null) activity.stopTimer(); // a test never destroys the activity, which would stop it
    }

    private MainActivity start(boolean gps) {
        ShadowLocationManager lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is always off, so gps alone decides whether any provider is
        // enabled. false brings up the location settings dialog.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A test may start several activities. The earlier one's timer is stopped first, since
        // nothing else would stop it.
        if (activity != null) activity.stopTimer();
        // A launcher intent, the same kind the home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    private View open(int position, String tag) {
        ListView drawer = activity.findViewById(R.id.drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
        // Looks the page up by its tag after the click. A tag that no fragment carries makes this
        // line throw.
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        // Returned so that a test can check whether this dialog is still showing or is still the
        // latest one.
        return dialog;
    }

    private void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /** Stores one GPS row taken the given number of days ago; rows() counts all rows. */
    private int db(double daysAgo, String sent) {
        if (sent != null) {
            // The row's time is daysAgo days before now. For example, daysAgo 2 gives a time
            // 172,800,000 ms earlier.
            Rows.insert(ctx, "52.1", "4.3", System.currentTimeMillis() - (long) (daysAgo * DAY), sent);
        }
        LocationDatabase db = new LocationDatabase(ctx);
        db.open();
        // Counts every row, whatever its sent state.
        int n = (int) DatabaseUtils.queryNumEntries(db.db, "location");
        db.close();
        return n;
    }

    private int rows() {
        // A null sent value inserts nothing, so this call only counts.
        return db(0, null);
    }

    private ListView dayList() {
        return open(3, "locationDataFragment").findViewById(R.id.lvDevices);
    }

    @Test
    public void locationDataListsDaysAndDeletes() {
        // Three rows today, one of them sent, plus one row two days old and one five days old:
        // five rows in all.
        for (String sent : new String[] {"Yes", "No", "No"}) db(0, sent);
        db(2, "No");
        db(5, "Yes");
        // The rows are stored before start, so the page reads them when it is first shown.
        start(true);
        ListView list = dayList();
        // Three distinct days give two entries, so the day of the five-day-old row is not listed.
        // settingsHoldTheKeysAndDriveTheScreens ties this cut-off to DataNrDays.
        assertEquals(2, list.getAdapter().getCount());
        View today = list.getAdapter().getView(0, null, list);
        // The entry's date is shown in the device's medium date format, as
        // DateFormatter.formatDate produces it.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), text(today, R.id.Date));
        assertEquals("Number of positions: 3", text(today, R.id.Total));
        assertEquals("Positions sent to server: 1", text(today, R.id.Sent));
        assertEquals("Positions not sent to server: 2", text(today, R.id.Notsent));

        // The window's root view, so the page's buttons can be found starting from the list.
        View page = list.getRootView();
        page.findViewById(R.id.btn_DeleteOlderThan).performClick();
        // Declining the confirmation deletes nothing.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(5, rows());
        page.findViewById(R.id.btn_DeleteOlderThan).performClick();
        // Accepting removes exactly one row and leaves both listed days in place.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, rows());
        assertEquals(2, list.getAdapter().getCount());

        // With a PassCode stored, Delete all first asks for the code.
        pref("PassCode", "1234");
        for (String code : new String[] {"9999", "1234"}) {
            page.findViewById(R.id.btn_DelAll).performClick();
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
            AlertDialog codeDialog = click(AlertDialog.BUTTON_POSITIVE);
            // Neither answer deletes anything yet. The wrong code only shows a toast, and the
            // right one leads to a further dialog.
            assertEquals(4, rows());
            if (code.equals("9999")) {
                assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
                // The code dialog is still the latest one, so no confirmation dialog opened after
                // the wrong code.
                assertSame(codeDialog, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
        // Confirms the dialog that the right code opened. After that, both the table and the list
        // are empty.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void loggingReadsSendsAndDeletesTheLog() throws Exception {
        // The same path that AppLogger.logFile uses.
        File log = new File(Environment.getExternalStorageDirectory(), "GPSTrackerGTS/app.log");
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            // Each line is 40 bytes, so 150 lines make 6000 bytes, which the page shows as 5 kb
            // after integer division.
            for (int i = 0; i < 150; i++) w.write(String.format("line %04d of a test log, padded to fill\n", i));
        }
        start(true);
        View page = open(4, "loggingFragment");
        assertEquals("Off", text(page, R.id.lblDebugValue));
        // At 4096 bytes or more, the label must show at least 4 kb, so the size check below cannot
        // pass by showing 0.
        assertTrue(log.length() >= 4096);
        assertEquals(log.length() / 1024 + " kb", text(page, R.id.lblDebugSizeValue));

        page.findViewById(R.id.btnReadLog).performClick();
        EditText box = page.findViewById(R.id.etCommand);
        // The test allows the read to finish later. It polls for up to 100 × 50 ms, five seconds
        // in all, and idles the looper so a posted result can land.
        for (int i = 0; i < 100 && box.length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // The box holds the whole file, byte for byte, not just its tail.
        assertEquals(new String(Files.readAllBytes(log.toPath())), box.getText().toString());

        page.findViewById(R.id.btn_SendLog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT. Its stream is the log file's
        // Uri, as AppLogger.sendLog builds it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));

        page.findViewById(R.id.btnDelLog).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Deleting the log clears both the box and the size label.
        assertEquals("", box.getText().toString());
        // The file is read here, so it may exist again after the delete. None of the 150 old lines
        // may remain, and whatever is left is under 1024 bytes, hence 0 kb.
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("line 0000"));
        assertEquals("0 kb", text(page, R.id.lblDebugSizeValue));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("DebugLogging", true).commit();
        // The page is opened again, and this time its label reflects the setting changed after the
        // first opening.
        assertEquals("On", text(open(4, "loggingFragment"), R.id.lblDebugValue));
    }

    @Test
    public void toolsOpensVerifyAndMailsAPicture() {
        pref("PicEmail", "me@example.com");
        pref("PicEmailSubject", "My picture");
        start(true);
        // The Verify button shows the verify page in place of the tools page, so the drawer is
        // used again below to return to tools.
        open(5, "toolsFragment").findViewById(R.id.btn_VeriftServer).performClick();
        idle();
        Fragment verify = activity.getFragmentManager().findFragmentByTag("verifyFragment");
        assertTrue(verify instanceof VerifyServerFragment && verify.isVisible());

        open(5, "toolsFragment").findViewById(R.id.btn_SendPicture).performClick();
        // The picker is started for a result, with the request code that PickPictureClickListener
        // uses.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Simulates the picker's answer by calling onActivityResult with request 0, RESULT_OK and
        // the picked Uri.
        activity.getFragmentManager().findFragmentByTag("toolsFragment")
                .onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picture));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The recipient comes from PicEmail and the subject from PicEmailSubject. The attachment
        // is the Uri the picker returned.
        assertArrayEquals(new String[] {"me@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My picture", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private String helpUrl() {
        // Each call opens the help page again, so a changed setting shows up on the next opening.
        return shadowOf((WebView) open(6, "helpFragment").findViewById(R.id.webViewHelp)).getLastLoadedUrl();
    }

    @Test
    public void helpLoadsBrandedOrBuiltInAddress() {
        start(true);
        // With no BrandingAppHelpURL the built-in address is loaded. Once the setting is stored,
        // its value replaces that address.
        assertEquals("http://www.vendor.example/help/index.asp?lang=en", helpUrl());
        pref("BrandingAppHelpURL", "http://127.0.0.1:8080/help.html");
        assertEquals("http://127.0.0.1:8080/help.html", helpUrl());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        start(true);
        View page = open(7, "aboutFragment");
        assertEquals("GPSTrackerGTS Free", text(page, R.id.lblAppName));
        // The name comes from the application label, and the version line is the version string
        // resource followed by versionName.
        assertEquals("Version: 1.0", text(page, R.id.lblVersion));
    }

    @Test
    public void settingsHoldTheKeysAndDriveTheScreens() {
        // 1 is SCREEN_ORIENTATION_PORTRAIT, used while EnableLandscape is off. The 0 asserted at
        // the end is SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(1, start(true).getRequestedOrientation());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // No PassCode is stored here, so the settings start at once, for a result.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(SetPreferenceActivity.class, intent).setup().get();
        for (String key : ("UploadDataToGTS OpenGTSServer OpenGTSServerPort OpenGTSServerPath OpenGTSServerdeviceId"
                + " UseSSL AutostartService UpdateInterval DataNrDays EnableSMSControl SMSCode PassCode"
                + " PassCodeMain EnableLandscape DebugLogging PicEmail PicEmailSubject").split(" ")) {
            // The key is passed as the failure message, so a failing assertion names the
            // preference the XML lacks.
            assertNotNull(key, settings.findPreference(key));
        }
        ((EditTextPreference) settings.findPreference("DataNrDays")).setText("10");
        ((CheckBoxPreference) settings.findPreference("EnableLandscape")).setChecked(true);

        // Rows 0, 9 and 11 days old, with DataNrDays now 10. The 11-day-old row's day is left out,
        // giving two entries.
        db(0, "No");
        db(9, "No");
        db(11, "No");
        assertEquals(2, dayList().getAdapter().getCount());
        // Only a newly built activity picks up EnableLandscape.
        assertEquals(0, start(true).getRequestedOrientation());
    }

    @Test
    public void noProviderAsksForLocationSettings() {
        start(false);
        // With GPS and network both off, start shows the location settings dialog. Its positive
        // button opens the location source settings.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        start(false);
        // The negative button dismisses the dialog without starting anything and without finishing
        // the activity.
        assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dateRules() {
        DateFormatter f = new DateFormatter();
        long now = System.currentTimeMillis();
        // getEpochDaysAgo(-3) must land three days back. DAY / 24 is one hour, and the extra
        // second covers the time between the two clock readings.
        assertTrue(Math.abs(now - 3 * DAY - f.getEpochDaysAgo(-3)) <= DAY / 24 + 1000); // DST may shift 1 h
        // A yyyy-MM-dd date is turned into the device's medium date form.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(now)),
                f.formatDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now))));
        // Text that fails to parse comes back unchanged instead of throwing.
        assertEquals("not a date", f.formatDate("not a date"));
    }
}
