/*
 * Keeps Schoolbus.db, which has two tables. The first holds school buses with their school, route
 * number, driver, contact number and image URL, and the second holds movement events that tie a
 * bus and a device to an event type and timestamp. Callers obtain the single helper through
 * getInstance and then call getDB, whose first call opens the writable database and triggers
 * onCreate to build both tables. getDB reads the static mInstance, so getInstance has to be called
 * first.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ACSchoolBusDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACSchoolBusDBHelper";

    private static ACSchoolBusDBHelper mInstance = null;
    /**
     * Holds the writable database after the first getDB call, so later calls reuse the same
     * connection.
     */
    private static SQLiteDatabase mDatabase = null;

    //database properties
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Schoolbus.db";

    public static String TABLE_SCHOOL_BUSES = "school_bus" ;
    public static String TABLE_SCHOOL_BUS_MOVEMENT = "school_bus_movement" ;

    public static final String COLUMN_SCHOOL_BUS_ID = "school_bus_id";
    public static final String COLUMN_SCHOOL_NAME = "school_name";
    public static final String COLUMN_ROUTE_NUMBER = "route_number";
    public static final String COLUMN_DRIVER_NAME = "driver_name";
    public static final String COLUMN_CONTACT_NUMBER = "contact_number";
    public static final String COLUMN_SCHOOL_BUS_IMG_URL = "school_bus_img_url";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_EVENT_TYPE = "event_type";
    public static final String COLUMN_EVENT_TIME_STAMP = "swipe_timestamp";

    //create table statements
    private static final String CREATE_TABLE_SCHOOL_BUS =
            "create table IF NOT EXISTS " + TABLE_SCHOOL_BUSES
                    + "( "+COLUMN_SCHOOL_BUS_ID+" text primary key null, "
                    +COLUMN_SCHOOL_NAME+" text null, "
                    +COLUMN_ROUTE_NUMBER+" text null, "
                    +COLUMN_DRIVER_NAME+" text null, "
                    +COLUMN_CONTACT_NUMBER+" text null, "
                    +COLUMN_SCHOOL_BUS_IMG_URL+" text null); ";

    /**
     * Both tables declare a text primary key that allows null; SQLite permits nulls in a
     * non-integer primary key, so several rows with a null guid or school_bus_id can be stored,
     * while non-null duplicates are rejected.
     */
    private static final String CREATE_TABLE_SCHOOL_BUS_MOVEMENT =
            "create table IF NOT EXISTS " + TABLE_SCHOOL_BUS_MOVEMENT
                    + "( "+COLUMN_GUID+" text primary key null, "
                    +COLUMN_SCHOOL_BUS_ID+" text null, "
                    +COLUMN_DEVICE_ID+" text null, "
                    +COLUMN_EVENT_TYPE+" text null, "
                    +COLUMN_EVENT_TIME_STAMP+" text null); ";

    public ACSchoolBusDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build one helper; the application context is
     * kept, so no Activity is referenced by the static field.
     */
    public static synchronized ACSchoolBusDBHelper getInstance(Context context) {
        if (ACSchoolBusDBHelper.mInstance == null) {
            ACSchoolBusDBHelper.mInstance = new ACSchoolBusDBHelper(context.getApplicationContext());
        }

        return ACSchoolBusDBHelper.mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements use IF NOT EXISTS, so running them against a file that already has the
        // tables does nothing instead of failing.
        db.execSQL(CREATE_TABLE_SCHOOL_BUS);
        db.execSQL(CREATE_TABLE_SCHOOL_BUS_MOVEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    protected void finalize() throws Throwable {
        if (ACSchoolBusDBHelper.mInstance != null) {
            ACSchoolBusDBHelper.mInstance.close();
        }
        if (ACSchoolBusDBHelper.mDatabase != null) {
            ACSchoolBusDBHelper.mDatabase.close();
        }
        super.finalize();
    }

    public synchronized SQLiteDatabase getDB() {
        if (ACSchoolBusDBHelper.mDatabase == null) {
            // This first getWritableDatabase call is where SQLiteOpenHelper runs onCreate on a new
            // file.
            ACSchoolBusDBHelper.mDatabase = ACSchoolBusDBHelper.mInstance.getWritableDatabase();
        }
        return ACSchoolBusDBHelper.mDatabase;
    }
}
