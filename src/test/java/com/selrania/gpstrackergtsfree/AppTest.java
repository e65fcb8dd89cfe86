/*
 * Robolectric tests that drive MainActivity the way a user would. Each test builds a fresh
 * activity through start, which idles the main looper so that work posted during setup has run.
 * The tests then click drawer rows, menu items or dialog buttons. Preferences are written with
 * commit before the activity reads them. Started services and activities are read back from the
 * activity's shadow.
 */
package com.selrania.gpstrackergtsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.selrania.gpstrackergtsfree.location.GPSStartService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, drawer navigation and the two pass codes. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The application context, so preferences written here are the same ones the activity reads.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void gpsOn() {
        // With no enabled provider, MainActivity opens a dialog for the location settings, as
        // ScreensTest shows. That dialog would become the latest one and break answerCode.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever setup posted to the main looper, so the activity is complete before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void openDrawerItem(Activity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer);
        // The row view comes from the adapter, as the list would show it. The position doubles as
        // the id because getItemId returns the position.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setPreference(String key, String value) {
        // commit writes synchronously, so the next start sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    @Test
    public void startShowsStatusPageWithSettingsDefaultsAndAutostart() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("AutostartService", true).commit();
        MainActivity activity = start();
        assertTrue(activity.getFragmentManager().findFragmentByTag("statusFragment").isVisible());
        // No test writes this key, so 8080 can only come from the settings defaults that
        // StartupHooks.initialize stores.
        assertEquals("8080", PreferenceManager.getDefaultSharedPreferences(context).getString("OpenGTSServerPort", null));
        // AutostartService was set before start, so StartupHooks.start has started
        // GPSStartService.
        assertEquals(GPSStartService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The header plus seven pages: DrawerMenuAdapter counts one row more than it has items.
        assertEquals(8, ((ListView) activity.findViewById(R.id.drawer)).getAdapter().getCount());
    }

    @Test
    public void drawerOpensEachPage() {
        MainActivity activity = start();
        // Both arrays are indexed by drawer position. Index 0 is the header and index 2 starts
        // MapActivity instead of showing a fragment, so both slots hold null.
        String[] tags = { null, "statusFragment", null, "locationDataFragment", "loggingFragment", "toolsFragment", "helpFragment", "aboutFragment" };
        Class<?>[] pages = { null, StatusFragment.class, null, LocationDataFragment.class, LoggingFragment.class, ToolsFragment.class, HelpFragment.class, AboutFragment.class };
        for (int position = 1; position <= 7; position++) {
            openDrawerItem(activity, position);
            if (position == 2) {
                assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertTrue(pages[position].isInstance(activity.getFragmentManager().findFragmentByTag(tags[position])));
            }
        }
    }

    static void answerCode(String code, int button) {
        // The code dialog's custom view is the EditText itself, so the shadow's view is cast
        // directly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applicationCodeGuardsTheApp() {
        // With PassCodeMain stored, every start shows the application code dialog, and each start
        // returns a new activity.
        setPreference("PassCodeMain", "1234");
        MainActivity activity = start();
        answerCode("1234", AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        activity = start();
        // A wrong code finishes the activity and shows the wrong-code toast.
        answerCode("9", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());

        activity = start();
        // Cancel also finishes the activity, through AppCodeCancelListener, whatever has been
        // typed.
        answerCode("", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpenDirectlyOrAfterTheSettingsCode() {
        MainActivity activity = start();
        // No PassCode is stored yet, so the menu item opens the settings without asking for a
        // code.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SetPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        setPreference("PassCode", "42");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        answerCode("41", AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity consumes each start it returns, so null here means the wrong code
        // started nothing after the earlier check.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        answerCode("42", AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // Building the started activity shows that the intent resolves and that the inflated
        // screen contains the PassCode key.
        assertTrue(Robolectric.buildActivity(SetPreferenceActivity.class, settings).setup().get()
                .findPreference("PassCode") != null);
    }
}
