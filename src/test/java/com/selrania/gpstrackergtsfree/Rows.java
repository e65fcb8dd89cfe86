package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.database.Cursor;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Location rows for tests, stored and counted as the app does. */
public class Rows {

    public static void insert(Context context, String latitude, String longitude, long time, String sent) {
        LocationDatabase db = new LocationDatabase(context);
        db.open();
        db.insertLocation(latitude, longitude, "5.0", "10.0", "0.0", "0.0", "", "GPS", String.valueOf(time),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)), "12:00:00", sent, "", "No", "", "No", "",
                "unit1", "7", "Walking", "80");
        db.close();
    }

    /** Rows whose senttoots column has the given value. */
    public static int count(Context context, String sent) {
        LocationDatabase db = new LocationDatabase(context);
        db.open();
        Cursor cursor = db.db.rawQuery("select count(*) from location where senttoots = ?", new String[] { sent });
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /** Waits up to ten seconds for a condition that background work makes true. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
