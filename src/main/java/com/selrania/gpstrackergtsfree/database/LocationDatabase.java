/*
 * Wraps a SQLite database that holds GPS location records and chat messages, keeping column names
 * and create statements as fields. A caller constructs it, calls open() to load the writable
 * database into db, then uses the insert, query, update and delete methods, and finally calls
 * close(). Every data method goes through db, which is null until open() runs. Values are stored
 * as text, including the datetimeUTC and sent-time columns, which several queries compare against
 * Long values written as quoted strings. Methods that return a Cursor leave closing it to the
 * caller.
 */
package com.selrania.gpstrackergtsfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;

import java.util.Calendar;
import java.util.Date;

public class LocationDatabase {

    public final String dbName = "GPSTrackerGTSFree";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database whose
     * stored version is lower.
     */
    public final int dbVersion = 6;

    public final String locationIdColumn = "locationId";
    public final String latitudeColumn = "latitude";
    public final String longitudeColumn = "longitude";
    public final String accuracyColumn = "accuracy";
    public final String altitudeColumn = "altitude";
    public final String bearingColumn = "bearing";
    public final String speedColumn = "speed";
    public final String radiusColumn = "radius";
    public final String typeColumn = "type";
    public final String datetimeUtcColumn = "datetimeUTC";
    public final String dateColumn = "date";
    public final String timeColumn = "time";
    public final String sentToOtsColumn = "senttoots";
    public final String sentToOtsTimeColumn = "senttootstime";
    public final String sentToDropboxColumn = "senttodropbox";
    public final String sentToDropboxTimeColumn = "senttodropboxtime";
    public final String sentToTxtFileColumn = "senttotxtfile";
    public final String sentToTxtFileTimeColumn = "senttotxtfiletime";
    public final String batteryLevelColumn = "BatteryLevel";
    public final String satellitesInFixColumn = "NrOfSatellitesInFix";
    public final String activityColumn = "Activity";
    public final String activityProbabilityColumn = "ActivityProbability";

    public final String chatIdColumn = "ChatId";
    public final String chatDateColumn = "Date";
    public final String chatTimeColumn = "Time";
    public final String senderColumn = "Sender";
    public final String messageColumn = "Message";
    public final String sentColumn = "Sent";
    public final String sentDateColumn = "SentDate";
    public final String sentTimeColumn = "SentTime";

    public final String locationTableName = "location";
    public final String chatTableName = "chat";

    /**
     * Values such as latitude or battery level are stored as strings. Columns marked not null must
     * get a non-null value from insertLocation, or that insert fails and returns -1.
     */
    public final String createLocationTableSql = "create table " + locationTableName
            + "(" + locationIdColumn + " integer primary key autoincrement, "
            + latitudeColumn + " text not null, "
            + longitudeColumn + " text not null, "
            + accuracyColumn + " text, "
            + altitudeColumn + " text, "
            + bearingColumn + " text, "
            + speedColumn + " text, "
            + radiusColumn + " text, "
            + typeColumn + " text not null, "
            + datetimeUtcColumn + " text not null, "
            + dateColumn + " text not null, "
            + timeColumn + " text not null, "
            + sentToOtsColumn + " text not null, "
            + sentToOtsTimeColumn + " text not null, "
            + sentToDropboxColumn + " text not null, "
            + sentToDropboxTimeColumn + " text not null, "
            + sentToTxtFileColumn + " text not null, "
            + sentToTxtFileTimeColumn + " text not null, "
            + batteryLevelColumn + " text not null, "
            + satellitesInFixColumn + " text not null, "
            + activityColumn + " text not null, "
            + activityProbabilityColumn + " test not null);";

    /**
     * Sent, SentDate and SentTime have no not-null constraint, so a chat row can be inserted
     * without them.
     */
    public final String createChatTableSql =
            "create table " + chatTableName + "(" + chatIdColumn + " integer primary key autoincrement,"
                    + chatDateColumn + " text not null,"
                    + chatTimeColumn + " text not null,"
                    + senderColumn + " text not null,"
                    + messageColumn + " text not null, "
                    + sentColumn + " text, "
                    + sentDateColumn + " text, "
                    + sentTimeColumn + " text);";

    String logTag = "LocationGPSDatabase";

    /**
     * Both fields are set in the constructor. The helper owns the connection that open() and
     * close() manage.
     */
    private DatabaseHelper dbHelper;
    private Context appContext;
    /**
     * Null until open() is called. Every query and update method dereferences it.
     */
    public SQLiteDatabase db;

    public LocationDatabase(Context c) {
        appContext = c;
        dbHelper = new DatabaseHelper(appContext);
    }

    /**
     * SQLiteOpenHelper calls onCreate when the first getWritableDatabase finds no database file,
     * and calls onUpgrade when the stored version is below dbVersion. The class is an inner class
     * so it can read the outer table names and SQL strings.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createLocationTableSql);
            db.execSQL(createChatTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Worked cases: oldVersion 3 adds the battery and satellite columns, then the activity
            // columns, then the chat table. Version 4 starts at the activity columns, and 5 only
            // creates the chat table. Any other old version matches only default and changes
            // nothing.
            try {
                // Each older version falls through to the later upgrade steps
                switch (oldVersion) {

                    case 3:
                        // SQLite lets ALTER TABLE add a NOT NULL column only with a non-null
                        // default, because existing rows need a value; here that value is 0.
                        db.execSQL("ALTER TABLE " + locationTableName + " ADD COLUMN "
                                + batteryLevelColumn + " text not null default 0");
                        db.execSQL("ALTER TABLE " + locationTableName + " ADD COLUMN "
                                + satellitesInFixColumn + " text not null default 0");
                    case 4:
                        db.execSQL("ALTER TABLE " + locationTableName + " ADD COLUMN "
                                + activityColumn + " text not null default 0");
                        db.execSQL("ALTER TABLE " + locationTableName + " ADD COLUMN "
                                + activityProbabilityColumn + " text not null default 0");
                    case 5:
                        db.execSQL(createChatTableSql);
                    default: break;
                }
            } catch (Exception ex) {
                AppLogger.log(logTag, "Exeption " + ex.getMessage(),
                        appContext, true);

            }
        }
    }

    /**
     * Parameters map one-to-one, in order, onto the location columns. Returns the new row id, or
     * -1 if SQLiteDatabase.insert fails, for example when a not-null column receives null. The
     * sent flags are matched elsewhere against the literals 'Yes' and 'No'.
     */
    public long insertLocation(String latitude,
                               String longitude,
                               String accuracy,
                               String altitude,
                               String bearing,
                               String speed,
                               String radius,
                               String type,
                               String datetimeUtc,
                               String date,
                               String time,
                               String sentToOpenGTS,
                               String sentToOpenGTSTime,
                               String sentToDropbox,
                               String sentToDropboxTime,
                               String sentTotxtFile,
                               String sentTotxtFileTime,
                               String batteryLevel,
                               String satellitesInFix,
                               String activity,
                               String activityProbability) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(latitudeColumn, latitude);
        initialValues.put(longitudeColumn, longitude);
        initialValues.put(accuracyColumn, accuracy);
        initialValues.put(altitudeColumn, altitude);
        initialValues.put(bearingColumn, bearing);
        initialValues.put(speedColumn, speed);
        initialValues.put(radiusColumn, radius);
        initialValues.put(typeColumn, type);
        initialValues.put(datetimeUtcColumn, datetimeUtc);
        initialValues.put(dateColumn, date);
        initialValues.put(timeColumn, time);
        initialValues.put(sentToOtsColumn, sentToOpenGTS);
        initialValues.put(sentToOtsTimeColumn, sentToOpenGTSTime);
        initialValues.put(sentToDropboxColumn, sentToDropbox);
        initialValues.put(sentToDropboxTimeColumn, sentToDropboxTime);
        initialValues.put(sentToTxtFileColumn, sentTotxtFile);
        initialValues.put(sentToTxtFileTimeColumn, sentTotxtFileTime);
        initialValues.put(batteryLevelColumn, batteryLevel);
        initialValues.put(satellitesInFixColumn, satellitesInFix);
        initialValues.put(activityColumn, activity);
        initialValues.put(activityProbabilityColumn, activityProbability);

        return db.insert(locationTableName, null, initialValues);

    }

    /**
     * The cursor holds one row with a single count column; the caller must move to it and close
     * it.
     */
    public Cursor countGpsLocations() {
        //fetch data from database
        return db.rawQuery("Select count(*) from " + locationTableName + " where " + typeColumn + " = 'GPS';", null);

    }

    /**
     * Produces one row per date: the date, the total GPS rows, then the counts whose OTS flag is
     * 'Yes' and 'No'. A row with any other flag value adds only to the total. The Long is
     * concatenated into a quoted literal, so the comparison is between strings, which matches
     * numeric order only when both values have the same number of digits. Dates come back in
     * descending string order.
     */
    public Cursor queryDailySummary(Long sinceWhatDate) {
        //fetch data from database
        String query = "Select " + dateColumn + ", count(" + locationIdColumn + "),"
                + " sum(case when " + sentToOtsColumn + " = 'Yes' then 1 else 0 end) SendToOTS,"
                + " sum(case when " + sentToOtsColumn + " = 'No' then 1 else 0 end)" + " notSendToOTS"
                + " from " + locationTableName + " where " + typeColumn + " = 'GPS' and " + datetimeUtcColumn
                + " >= '" + sinceWhatDate + "'"
                + " group by " + dateColumn + " order by " + dateColumn + " desc;";

        return db.rawQuery(query, null);

    }

    /**
     * The date is bound as a parameter and must equal the stored date text exactly.
     */
    public Cursor queryLocationsByDate(String whatDate) {
        //fetch data from database
        return db.rawQuery("Select * from " + locationTableName + " where " + typeColumn
                + " = 'GPS' and " + dateColumn + " = ?;", new String[] { whatDate });

    }

    /**
     * Both bounds are strict, so rows whose datetimeUTC equals startDate or endingDate are
     * excluded.
     */
    public Cursor queryLocationsBetween(String startDate, String endingDate) {
        //fetch data from database
        return db.rawQuery("Select * from " + locationTableName + " where " + typeColumn
                + " = 'GPS' and " + datetimeUtcColumn + " > ?" + " and " + datetimeUtcColumn
                + " < ?;", new String[] { startDate, endingDate });

    }

    /**
     * Counts rows of every type, not only GPS.
     */
    public Cursor countSentToOts() {
        //fetch data from database
        return db.rawQuery("Select count(*) from " + locationTableName + " where "
                + sentToOtsColumn + " = 'Yes';", null);

    }

    /**
     * Inclusive lower bound, compared as text like the other Long-based queries.
     */
    public Cursor queryLocationsSince(Long sinceWhatDate) {
        //fetch data from database
        return db.rawQuery("Select * from " + locationTableName + " where " + typeColumn
                + " = 'GPS' and " + datetimeUtcColumn + " >= '" + sinceWhatDate + "';", null);

    }

    /**
     * Adding zero days leaves the calendar unchanged, so the stored send time is the current time
     * in epoch milliseconds as a decimal string. An id that matches no row updates nothing, and no
     * error is raised.
     */
    public void markSentToOts(String locationId) {

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        Date sentTime = calendar.getTime();

        ContentValues myUpdateValues = new ContentValues();
        myUpdateValues.put(sentToOtsColumn, "Yes");
        myUpdateValues.put(sentToOtsTimeColumn, String.valueOf(sentTime.getTime()));

        db.update(locationTableName, myUpdateValues, locationIdColumn + "=?", new String[] { locationId });
    }

    /**
     * Counts unsent rows of every type.
     */
    public Cursor countUnsentToOts() {
        //fetch data from database
        return db.rawQuery("Select count(*) from " + locationTableName + " where "
                + sentToOtsColumn + " = 'No';", null);

    }

    /**
     * Removes rows up to and including the cutoff whatever their sent state; the chat table is
     * untouched.
     */
    public void deleteOlderThan(Long olderThanWhichDate) {
        String sql = "DELETE FROM " + locationTableName + " WHERE " + datetimeUtcColumn
                + " <= '" + olderThanWhichDate + "'";
        db.execSQL(sql);
    }

    /**
     * Returns unsent rows of every type.
     */
    public Cursor queryUnsent() {
        //fetch data from database
        return db.rawQuery("Select * from " + locationTableName + " where "
                + sentToOtsColumn + " = 'No';", null);

    }

    /**
     * Same cutoff as deleteOlderThan, but rows whose OTS flag is not 'Yes' are kept.
     */
    public void deleteOlderThanSent(Long olderThanWhichDate) {
        String sql = "DELETE FROM " + locationTableName + " WHERE " + datetimeUtcColumn
                + " <= '" + olderThanWhichDate + "' and " + sentToOtsColumn + " = 'Yes'";
        db.execSQL(sql);
    }

    /**
     * With an autoincrement key the highest id is the most recently inserted row, whatever its
     * type.
     */
    public Cursor queryLatestLocation() {
        //fetch data from database
        return db.rawQuery("SELECT * from " + locationTableName
                + " order by " + locationIdColumn + " DESC limit 1;", null);

    }

    /**
     * Ordering is by text, so the top value is the largest string, which equals the latest time
     * only when the stored values share a digit count.
     */
    public Cursor queryLatestSentTime() {
        //fetch data from database
        return db.rawQuery("SELECT " + sentToOtsTimeColumn + " from " + locationTableName
                + " order by " + sentToOtsTimeColumn +" DESC limit 1;", null);

    }

    /**
     * max() over an empty table yields SQL NULL, so getString returns null and replaces the "0"
     * default. The "0" remains only if the cursor itself is null.
     */
    public String queryMaxLocationId() {
        Cursor cursor = db.rawQuery("Select max(" + locationIdColumn + ") from " + locationTableName,
                null);
        String locationId = "0";
        if (cursor != null) {
            cursor.moveToFirst();
            locationId = cursor.getString(0);
            cursor.close();
        }

        return locationId;
    }

    /**
     * Returns the number of location rows deleted; chat rows are not affected.
     */
    public int deleteAll() {
        return db.delete(locationTableName, null, null);
    }

    /**
     * May trigger onCreate or onUpgrade on first use. Must run before any data method.
     */
    public void open() {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper's connection; db still refers to the closed database afterwards.
     */
    public void close() {
        dbHelper.close();
    }
}
