/*
 * Persists Alarm objects as rows of one SQLite table in alarms.db and creates the table the first
 * time the database is opened. A caller constructs it, calls open() to put a writable handle in
 * the database field, runs addAlarm or updateAlarm, then calls close(). Both write methods build
 * their columns through the shared values() mapping, so every column except id comes from the
 * alarm.
 */
package com.selteno.alarme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores alarms in the SQLite table "alarms"; open() before and close() after each use.
 */
public class Alarm_Operations {

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public Alarm_Operations(Context context) {
        helper = new SQLiteOpenHelper(context, "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
                        + " latitude REAL, longitude REAL, radius REAL, status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Must run before addAlarm or updateAlarm, because until then database is null.
     */
    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** Inserts the alarm and gives it the row's id. */
    public void addAlarm(Alarm alarm) {
        // insert returns the new row id, or -1 if the insert fails, and that value becomes the
        // alarm's id either way.
        alarm.setId(database.insert("alarms", null, values(alarm)));
    }

    public void updateAlarm(Alarm alarm) {
        // Rewrites every column of the row whose id equals the alarm's id. An alarm that was never
        // added still has id 0, which no AUTOINCREMENT row uses, so nothing changes.
        database.update("alarms", values(alarm), "id = ?", new String[]{String.valueOf(alarm.getId())});
    }

    private ContentValues values(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("title", alarm.getTitle());
        values.put("description", alarm.getDescription());
        values.put("latitude", alarm.getLatitude());
        values.put("longitude", alarm.getLongitude());
        values.put("radius", alarm.getRadius());
        values.put("status", alarm.getStatus());
        return values;
    }
}
