/*
 * Manages patrol.db, the local store for patrol stops, swipes recorded at stops, patrol routes,
 * the ordered stops of each route and logs of route runs. getInstance hands out one shared helper,
 * and getDB opens and caches its writable database, so getInstance must run first. On the first
 * open, SQLiteOpenHelper either builds all five tables through onCreate or, for a file written at
 * version 1, runs onUpgrade. Both paths end with the same version 2 schema, because onCreate uses
 * the V2 statements and the upgrade adds the same columns to the version 1 tables.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ACPatrolDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACPatrolDBHelper";

    private static ACPatrolDBHelper mInstance = null;
    /**
     * Writable database cached by getDB; it stays null until the first call and is then shared by
     * all callers.
     */
    private static SQLiteDatabase mDatabase = null;

    //database properties
    private static final int DATABASE_VERSION = 2;
    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on the next open with the
     * stored and new versions, so each raise needs a matching case in onUpgrade.
     */
    private static final String DATABASE_NAME = "patrol.db";

    public static String TABLE_PATROL_STOPS = "patrol_stops";
    public static String TABLE_PATROL_STOP_SWIPES = "patrol_stop_swipes";
    public static String TABLE_PATROL_ROUTES = "patrol_routes";
    /**
     * Joins routes to stops: each row gives a route_id, a stop_id and that stop's stop_seq_num
     * position within the route.
     */
    public static String TABLE_PATROL_ROUTES_STOPS_MAPPING = "patrol_stops_mapping";
    public static String TABLE_PATROL_ROUTE_LOGS = "patrol_route_logs";

    public static final String COLUMN_PATROL_STOP_GUID = "patrol_stop_guid";
    public static final String COLUMN_STOP_NAME = "stop_name";
    public static final String COLUMN_STOP_AREA = "stop_area";
    public static final String COLUMN_STOP_LATITUDE = "stop_latitude";
    public static final String COLUMN_STOP_LONGITUDE = "stop_longitude";
    public static final String COLUMN_STOP_ID = "stop_id";
    public static final String COLUMN_PATROL_SWIPE_GUID = "swipe_guid";
    public static final String COLUMN_SWIPE_TIMESTAMP = "swipe_timestamp";
    public static final String COLUMN_SWIPE_LATITUDE = "swipe_latitude";
    public static final String COLUMN_SWIPE_LONGITUDE = "swipe_longitude";
    public static final String COLUMN_ROUTE_ID = "route_id";
    public static final String COLUMN_ROUTE_NAME = "route_name";
    public static final String COLUMN_FREQUENCY = "frequency";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_ROUTE_STATUS = "route_status";
    public static final String COLUMN_STOP_SEQ_NUM = "stop_seq_num";
    public static final String COLUMN_EXP_DUR = "exp_duration";
    public static final String COLUMN_ROUTE_LOG_GUID = "route_log_guid";
    public static final String COLUMN_STARTED_ON = "started_on";
    public static final String COLUMN_ENDED_ON = "ended_on";
    public static final String COLUMN_VERSION_NUMBER = "version_number";
    public static final String COLUMN_LOG_STATUS = "log_status";
    public static final String COLUMN_LOG_SYNC_STATUS = "log_sync_staus";
    public static final String COLUMN_ROUTE_START_IMAGE = "route_start_image";
    public static final String COLUMN_ROUTE_END_IMAGE = "route_end_image";

    //create table statements
    private static final String PATROL_STOPS_TABLE_CREATE =
            "create table IF NOT EXISTS "+ TABLE_PATROL_STOPS
                    + "( "+COLUMN_PATROL_STOP_GUID+" text primary key, "
                    +COLUMN_STOP_NAME+" text null, "
                    +COLUMN_STOP_AREA+" text null, "
                    +COLUMN_STOP_LATITUDE+" text null, "
                    +COLUMN_STOP_LONGITUDE+" text null); ";

    /**
     * The stop and swipe statements without the V2 suffix give the version 1 layout; onCreate uses
     * the V2 forms, which add stop_id to both tables and route_log_guid to the swipe table.
     */
    private static final String PATROL_STOP_SWIPES_TABLE_CREATE =
            "create table IF NOT EXISTS "+ TABLE_PATROL_STOP_SWIPES
                    + " ( "+COLUMN_PATROL_SWIPE_GUID+" text  primary key, "
                    +COLUMN_PATROL_STOP_GUID+" text null,  "
                    +COLUMN_SWIPE_TIMESTAMP +" text null, "
                    +COLUMN_SWIPE_LATITUDE+" text null, "
                    +COLUMN_SWIPE_LONGITUDE+" text null); ";

    /**
     * Route rows are keyed by route_id; name, frequency, start time, expected duration and status
     * are required, while end_time and version_number may be null.
     */
    private static final String PATROL_ROUTES_TABLE_CREATE =
            "create table IF NOT EXISTS "+ TABLE_PATROL_ROUTES
                    + " ( "+COLUMN_ROUTE_ID+" text primary key, "
                    +COLUMN_ROUTE_NAME+" text not null, "
                    +COLUMN_FREQUENCY +" text not null, "
                    +COLUMN_START_TIME+" text not null, "
                    +COLUMN_END_TIME+" text null, "
                    +COLUMN_EXP_DUR+" text not null, "
                    +COLUMN_ROUTE_STATUS+" text not null, "
                    +COLUMN_VERSION_NUMBER+" text null);";

    /**
     * The mapping table has no key or unique constraint, so the same route and stop pair can be
     * stored more than once; the order of stops comes only from stop_seq_num, an int column unlike
     * the text columns elsewhere.
     */
    private static final String PATROL_ROUTES_STOPS_MAPPING_TABLE_CREATE =
            "create table IF NOT EXISTS "+ TABLE_PATROL_ROUTES_STOPS_MAPPING
                    + " ( "+COLUMN_ROUTE_ID+" text not null, "
                    +COLUMN_STOP_ID+" text not null, "
                    +COLUMN_STOP_SEQ_NUM +" int not null);";

    /**
     * route_log_guid is not declared as a key, so SQLite does not reject a second log row with the
     * same guid; ended_on and route_end_image are the only nullable columns here.
     */
    private static final String PATROL_PATROL_ROUTES_LOGS_TABLE_CREATE =
            "create table IF NOT EXISTS "+ TABLE_PATROL_ROUTE_LOGS
                    + " ( "+COLUMN_ROUTE_LOG_GUID+" text not null, "
                    +COLUMN_ROUTE_ID +" text not null, "
                    +COLUMN_STARTED_ON+" text not null, "
                    +COLUMN_ENDED_ON+" text null, "
                    +COLUMN_ROUTE_START_IMAGE+" text not null, "
                    +COLUMN_ROUTE_END_IMAGE+" text null, "
                    +COLUMN_VERSION_NUMBER+" text not null, "
                    +COLUMN_LOG_STATUS+" text not null, "
                    +COLUMN_LOG_SYNC_STATUS+" text not null);";


    //create table statements to upgrade to V2
    private static final String PATROL_STOPS_TABLE_CREATE_V2 =
            "create table IF NOT EXISTS "+ TABLE_PATROL_STOPS
                    + "( "+COLUMN_PATROL_STOP_GUID+" text primary key, "
                    +COLUMN_STOP_NAME+" text null, "
                    +COLUMN_STOP_AREA+" text null, "
                    +COLUMN_STOP_LATITUDE+" text null, "
                    +COLUMN_STOP_LONGITUDE+" text null, "
                    +COLUMN_STOP_ID+" text default null); ";

    /**
     * Holds the same swipe columns as version 1 plus stop_id and route_log_guid, both defaulting
     * to null.
     */
    private static final String PATROL_STOP_SWIPES_TABLE_CREATE_V2 =
            "create table IF NOT EXISTS "+ TABLE_PATROL_STOP_SWIPES
                    + " ( "+COLUMN_PATROL_SWIPE_GUID+" text  primary key, "
                    +COLUMN_PATROL_STOP_GUID+" text null,  "
                    +COLUMN_SWIPE_TIMESTAMP +" text null, "
                    +COLUMN_SWIPE_LATITUDE+" text null, "
                    +COLUMN_SWIPE_LONGITUDE+" text null, "
                    +COLUMN_STOP_ID+" text default null, "
                    +COLUMN_ROUTE_LOG_GUID+" text default null); ";

    public ACPatrolDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the application context
     * is stored, so the static field holds no Activity.
     */
    public static synchronized ACPatrolDBHelper getInstance(Context context) {
        if (ACPatrolDBHelper.mInstance == null) {
            ACPatrolDBHelper.mInstance = new ACPatrolDBHelper(context.getApplicationContext());
        }

        return ACPatrolDBHelper.mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The V2 statements give new installs the same stop and swipe columns that onUpgrade adds
        // by ALTER TABLE, so code reading these tables sees one layout either way.
        db.execSQL(PATROL_STOPS_TABLE_CREATE_V2);
        db.execSQL(PATROL_STOP_SWIPES_TABLE_CREATE_V2);
        db.execSQL(PATROL_ROUTES_TABLE_CREATE);
        db.execSQL(PATROL_ROUTES_STOPS_MAPPING_TABLE_CREATE);
        db.execSQL(PATROL_PATROL_ROUTES_LOGS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"Upgrading database from version " + oldVersion + " to "
                + newVersion);

        // Walks every version after the stored one up to the target and applies each step in
        // order; an upgrade from 1 to 2 runs case 2 exactly once.
        for(int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                // ALTER TABLE appends columns with a null default, so existing stop and swipe rows
                // keep their data and read null for the new fields.
                case 2:
                    // Upgrade from version 1 to 2:
                    db.execSQL("ALTER TABLE "+ TABLE_PATROL_STOPS + " ADD COLUMN stop_id text default null");
                    db.execSQL("ALTER TABLE "+TABLE_PATROL_STOP_SWIPES + " ADD COLUMN stop_id text default null");
                    db.execSQL("ALTER TABLE "+TABLE_PATROL_STOP_SWIPES + " ADD COLUMN route_log_guid text default null");
                    // The three newer tables did not exist in version 1, so they are created here
                    // with the same statements onCreate uses; IF NOT EXISTS skips any table
                    // already present instead of failing.
                    db.execSQL(PATROL_ROUTES_TABLE_CREATE);
                    db.execSQL(PATROL_ROUTES_STOPS_MAPPING_TABLE_CREATE);
                    db.execSQL(PATROL_PATROL_ROUTES_LOGS_TABLE_CREATE);
                    break;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes a helper, and closes the static helper and the
        // cached database, which all instances share.
        if (ACPatrolDBHelper.mInstance != null) {
            ACPatrolDBHelper.mInstance.close();
        }
        if (ACPatrolDBHelper.mDatabase != null) {
            ACPatrolDBHelper.mDatabase.close();
        }
        super.finalize();
    }

    public synchronized SQLiteDatabase getDB() {
        if (ACPatrolDBHelper.mDatabase == null) {
            // getWritableDatabase performs onCreate or onUpgrade on the first open, so schema work
            // happens on whichever thread first calls getDB.
            ACPatrolDBHelper.mDatabase = ACPatrolDBHelper.mInstance.getWritableDatabase();
        }
        return ACPatrolDBHelper.mDatabase;
    }
}
