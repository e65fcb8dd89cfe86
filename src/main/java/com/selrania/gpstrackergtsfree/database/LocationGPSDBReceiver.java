/*
 * Runs a retention cleanup each time its broadcast arrives. It reads the day count and the
 * keep-unsent flag from the default preferences, computes a cutoff, and deletes older location
 * rows through LocationDatabase. It then logs which mode ran and posts a notification. The
 * database is opened and closed within this one call.
 */
package com.selrania.gpstrackergtsfree.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergtsfree.R;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;
import com.selrania.gpstrackergtsfree.utilities.Notifier;

public class LocationGPSDBReceiver extends BroadcastReceiver {

    String logTag = "LocationGPSDBReceiver";

    @Override
    public void onReceive(Context context, Intent i) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String nrOfDays = sharedPreferences.getString("DataNrDays", "3");
        // The "-" prefix turns a stored "3" into "-3", so getEpochDaysAgo receives a negative day
        // count. A stored value that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        String databaseCleanUpNrOfDays = "-" + nrOfDays;
        Boolean neverDelete = sharedPreferences.getBoolean("NeverDeleteUnSentLocation", false);
        DateFormatter df = new DateFormatter();
        Long deleteWhereCreationTimeLessThanDate = df.getEpochDaysAgo(Integer.valueOf(databaseCleanUpNrOfDays));
        //DO THE DELETE OPERATION HERE
        LocationDatabase locDb = new LocationDatabase(context);
        locDb.open();
        // When the flag is set, only rows already marked sent to OTS are removed.
        if (neverDelete) {
            locDb.deleteOlderThanSent(deleteWhereCreationTimeLessThanDate);

            AppLogger.log(logTag, "---Database cleaning task (Do not delete unsent locations) has been run---", context, false);
        }
        else {
            locDb.deleteOlderThan(deleteWhereCreationTimeLessThanDate);

            AppLogger.log(logTag, "---Database cleaning task (Delete unsent locations) has been run---", context, false);
        }
        locDb.close();

        // The notification is posted whether or not any rows were deleted.
        Notifier n = new Notifier();
        n.showNotification(context, context.getString(R.string.database_cleaning_has_been_run), context.getString(R.string.deleted_older_locations));
    }

}
