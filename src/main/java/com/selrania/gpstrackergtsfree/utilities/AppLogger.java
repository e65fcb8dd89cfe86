/*
 * log always writes to Android's log first. It then appends a timestamped line to the file from
 * logFile, either when the caller forces it or when the setting allows it. clearLog, getLogSize
 * and sendLog all act on that same file, so they agree on one path.
 */
package com.selrania.gpstrackergtsfree.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the app's log lines to Android's log and, when asked or when "DebugLogging" is on, to
 * GPSTrackerGTS/app.log on external storage, the file the logging page reads.
 */
public class AppLogger {

    static File logFile() {
        return new File(new File(Environment.getExternalStorageDirectory(), "GPSTrackerGTS"), "app.log");
    }

    public static void log(String tag, String message, Context context, Boolean always) {
        Log.i(tag, message);
        try {
            // With always true, || stops early and the preferences are never read.
            if (always || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DebugLogging", false)) {
                File file = logFile();
                // mkdirs creates the folder on first use. The writer opens in append mode, so
                // lines accumulate until clearLog deletes the file.
                file.getParentFile().mkdirs();
                FileWriter writer = new FileWriter(file, true);
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + tag + ": " + message + "\n");
                writer.close();
            }
        } catch (Exception e) {
            // File errors, such as unavailable storage, end up only in Android's log and never
            // reach the caller.
            Log.e(tag, "Log file not written " + e.getMessage());
        }
    }

    public void clearLog() {
        logFile().delete();
    }

    /**
     * Size of the log file in kb.
     */
    public long getLogSize() {
        // Integer division rounds down. For example, 6000 bytes give 5, while anything under 1024
        // bytes, or a missing file, gives 0.
        return logFile().length() / 1024;
    }

    public void sendLog(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "GPSTrackerGTS log");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile()));
        context.startActivity(Intent.createChooser(intent, "Send log..."));
    }
}
