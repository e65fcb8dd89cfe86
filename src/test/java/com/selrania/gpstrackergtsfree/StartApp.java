/*
 * Launches MainActivity with a launcher intent under Robolectric, with the GPS provider switched
 * on. The page system property can then open one drawer item or the settings menu, and if that
 * action starts another activity, that activity is built and used instead. The final window's
 * decor view is drawn into a PNG, and the view tree is walked to print visible text, WebView URLs
 * and the latest toast. The main looper is idled after each click, so posted work and started
 * activities are in place before the capture.
 */
package com.selrania.gpstrackergtsfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, on a phone with its GPS provider on:
 * mvn -q test -Dtest=StartApp [-Dpage=N] (N = drawer item 1-7, or "settings" for the menu).
 * Saves a screenshot under target/screens/ and prints the visible page's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow's provider flag is set before the activity is built, so any check the
        // activity makes on creation already sees GPS as on.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Any value other than "settings" or "0" must parse as an integer, or parseInt throws
        // NumberFormatException; "0" means stay on the starting page without clicking.
        String page = System.getProperty("page", "0");
        if (page.equals("settings")) {
            shadowOf(activity).clickMenuItem(R.id.action_settings);
        } else if (!page.equals("0")) {
            ListView drawer = activity.findViewById(R.id.drawer);
            int position = Integer.parseInt(page);
            // performItemClick needs a row view, so one is built from the drawer's own adapter;
            // the same number serves as position and id, so -Dpage=3 clicks with (view of row 3,
            // 3, 3).
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startActivity instead of running it, so a started activity is built
        // and set up here by hand, and the screenshot then shows it rather than MainActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(next, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The decor view gets its size from setup(); a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/page-" + page + ".png");
        // mkdirs creates target/screens on the first run and does nothing once it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Page text:");
        printText(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printText(View view) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips a
        // whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Button and EditText extend TextView, so their text prints too; empty text is skipped so
        // no blank lines are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
