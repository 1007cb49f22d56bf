/*
 * Defines the SQLite schema for tanker vendors, tanker types, tanker trips and staff, and hands
 * out one shared open database. getInstance builds a single helper bound to the application
 * context, and getDB opens and caches one writable SQLiteDatabase through it; the data-source
 * classes hold that database. All four tables are created together the first time the database
 * file is opened. The column-name constants here are the names the data sources use when they read
 * and write.
 */
package com.cymevo.visitor.watertanker.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ACTankerDBHelper extends SQLiteOpenHelper{
    private static final String TAG = ACTankerDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "tanker.db" ;
    private static final int DATABASE_VERSION = 1 ;
    /**
     * Process-wide helper set by getInstance. getDB reads it, so getInstance must run before the
     * first getDB call.
     */
    private static ACTankerDBHelper mInstance = null;
    /**
     * Writable database opened once by getDB. It is static, so every holder shares the same
     * connection.
     */
    private static SQLiteDatabase database = null;

    //TANKER VENDORS TABLE
    private static final String CREATE_TABLE_TANK_VENDORS  = "create table IF NOT EXISTS " + ACTankerDBHelper.TABLE_TANKER_VENDORS
            + " (vendor_id TEXT, vendor_name TEXT );";

    //TANKER TYPES TABLE
    private static final String CREATE_TABLE_TANK_TYPES = "create table IF NOT EXISTS " + ACTankerDBHelper.TABLE_TANKER_TYPES
            + " (vendor_id TEXT FOREIGNKEY REFERENCES tanker_vendors( vendor_id ), type_id TEXT, tanker_capacity TEXT );";

    //TANKER TRIPS TABLE
    private static final String CREATE_TABLE_TANK_TRIPS = "create table IF NOT EXISTS " + ACTankerDBHelper.TABLE_TANKER_TRIPS
            + " (type_id TEXT NOT NULL, volume_delivered TEXT NOT NULL, delivered_on TEXT NOT NULL, description TEXT NULL, "
            + "staff_user_id TEXT NOT NULL, picture1 TEXT NULL, picture2 TEXT NULL, picture3 TEXT NULL,"
            + " guid TEXT primary key NOT NULL, sync_status TEXT NULL DEFAULT \'no\' );";


    public static final String STAFF_TABLE = "Staff_Maintanence";

    /**
     * Unlike the other three statements, this one has no IF NOT EXISTS, so it is only safe to run
     * from onCreate on a fresh database file.
     */
    public static final String CREATE_STAFF_TABLE =
            "create table " + STAFF_TABLE+ " ( staff_name TEXT , staff_role TEXT ,staff_email TEXT," +
                    "staff_phno TEXT, " + "staff_user_id TEXT primary key NOT NULL);";

    public static final String TABLE_TANKER_TRIPS = "tanker_trips";
    public static final String TABLE_TANKER_TYPES = "tanker_types";
    public static final String TABLE_TANKER_VENDORS = "tanker_vendors";

    // COLUMNS IN VENDOR TABLE
    public static final String COLUMN_VENDOR_ID = "vendor_id";
    public static final String COLUMN_VENDOR_NAME = "vendor_name";

    //COLUMNS IN TYPES TABLE
    public static final String COLUMN_TYPE_ID = "type_id";
    public static final String COLUMN_TANK_CAPACITY = "tanker_capacity";

    //COLUMNS IN STAFF TABLE
    public static final String COLUMN_STAFF_NAME = "staff_name";
    public static final String COLUMN_STAFF_ROLE = "staff_role";
    public static final String COLUMN_STAFF_EMAIL = "staff_email";
    public static final String COLUMN_STAFF_PHNO = "staff_phno";
    public static final String COLUMN_STAFF_USER_ID = "staff_user_id";

    //COLUMNS IN TRIPS TABLE
    public static final String COLUMN_VOL_DELV = "volume_delivered";
    public static final String COLUMN_DELIVERED_ON = "delivered_on";
    public static final String COLUMN_DESC = "description";
    /**
     * Same text as COLUMN_STAFF_USER_ID, because trips and staff both store the staff id under
     * staff_user_id.
     */
    public static final String COLUMN_STAFF_ID = "staff_user_id";
    public static final String COLUMN_PICTURE_ONE = "picture1";
    public static final String COLUMN_PICTURE_TWO = "picture2";
    public static final String COLUMN_PICTURE_THREE = "picture3";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_SYNC_STATUS = "sync_status";

    /**
     * Private, so instances come only from getInstance; it passes no cursor factory and schema
     * version 1.
     */
    private ACTankerDBHelper(Context context){
        super(context,DATABASE_NAME,null, DATABASE_VERSION);
    }

    /**
     * The framework calls this only when the database file does not exist yet, and all four tables
     * are created in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TANK_VENDORS);
        db.execSQL(CREATE_TABLE_TANK_TYPES);
        db.execSQL(CREATE_TABLE_TANK_TRIPS);
        db.execSQL(CREATE_STAFF_TABLE);
    }

    /**
     * Only logs the version change. No table is altered or dropped, so raising DATABASE_VERSION
     * keeps the existing schema and rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

    }

    /**
     * Lazy singleton guarded by the class lock. The first call keeps the application context
     * rather than the caller's, and later calls ignore their argument.
     */
    public static synchronized ACTankerDBHelper getInstance(Context context){
        if(mInstance == null){
            mInstance = new ACTankerDBHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Opens the writable database through the singleton on the first call and returns the cached
     * object after that.
     */
    public synchronized SQLiteDatabase getDB(){
        if(database == null){
            database = mInstance.getWritableDatabase();
        }
        return database ;
    }

    /**
     * Closes the static helper and database, which every other holder also uses.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if(mInstance != null){
            mInstance.close();
        }

        if(database!=null){
            database.close();
        }

        super.finalize();

    }

}
