/*
 * Stores the app's beacon list in one SQLite table whose _id is the beacon's own id, so a beacon
 * is changed in place by its id instead of being appended. A caller must open() the adapter, which
 * sets db, before any query or write, and close() it afterwards. Calling disableAllBeacons and
 * then updating or inserting each listed beacon keeps beacons that are no longer listed in the
 * table, but disabled.
 */
package com.telrafen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, kept in SQLite. _id is the beacon id.
 */
public class DBBeaconsAdapter {

    private static final String DATABASE_NAME = "beacons.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "beacons";

    private final DatabaseHelper dbHelper;
    /**
     * Null until open(); every query and write goes through it.
     */
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // INTEGER PRIMARY KEY makes _id SQLite's rowid alias, so the beacon id itself is the
            // row key. This runs only when the database file is first created.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER,"
                    + " minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBBeaconsAdapter(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns this so that creating and opening fit in one expression, as in new
     * DBBeaconsAdapter(context).open().
     */
    public DBBeaconsAdapter open() {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // Booleans are stored as integers, so this sets enabled to 0, and the null where clause
        // matches every row.
        values.put("enabled", false);
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Rows come back ordered by _id. The caller owns the cursor and must close it.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                          String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // Returns the new row id, which equals id here, or -1 when the insert fails, for example
        // when that id is already stored.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                            String message, String redirectUrl, String distance, int timeout) {
        // Returns the number of rows changed: 0 when no row has this id, because an update never
        // inserts.
        return db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout),
                "_id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                                        String message, String redirectUrl, String distance, int timeout) {
        // Holds every column except _id, shared by insert and update so that both write the same
        // set.
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
