/*
 * Stores staff attendance swipes in Attendance.db. Its one table records a staff member, device,
 * staff type, swipe status and time, plus columns added later for a photo, body temperature and
 * its units, mask and gloves flags and a block id. getInstance returns the one shared helper, and
 * getDB opens and caches the writable database, so getInstance must come first. New installs get
 * every column at once from onCreate, while files at versions 1 to 3 reach the same layout through
 * the stepwise ALTER TABLE cases in onUpgrade.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ACStaffAttendanceDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACStaffAttDBHelper";

    private static ACStaffAttendanceDBHelper mInstance = null;
    /**
     * Shared writable database, set on the first getDB call and returned unchanged afterwards.
     */
    private static SQLiteDatabase mDatabase = null;

    //database properties
    private static final int DATABASE_VERSION = 4;
    /**
     * Version 4 is the target that onUpgrade walks to; a higher value needs a matching case there,
     * or existing files keep their older column set.
     */
    private static final String DATABASE_NAME = "Attendance.db";

    public static String TABLE_STAFF_ATTENDANCE = "staff_attendance";

    public static final String COLUMN_STAFF_id = "staff_id";
    /**
     * unique_id is the table's text primary key but is declared null, so SQLite accepts rows
     * without it while still rejecting a repeated non-null value.
     */
    public static final String COLUMN_UNIQUE_ID = "unique_id";
    public static final String COLUMN_SWIPE_TIME_STAMP = "swipe_timestamp";
    public static final String COLUMN_SWIPE_STATUS = "swipe_status";
    public static final String COLUMN_STAFF_TYPE = "staff_type";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_ATTEND_IMG = "attend_img";
    public static final String COLUMN_BODY_TEMP = "body_temp";
    public static final String COLUMN_BODY_TEMP_UNITS = "body_temp_units";
    public static final String COLUMN_HAS_MASK = "has_mask";
    public static final String COLUMN_HAS_GLOVES = "has_gloves";
    public static final String COLUMN_STAFF_BLOCK_ID = "block_id";

    //create table statements
    private static final String STAFF_ATTENDANCE_TABLE_CREATE =
            "create table IF NOT EXISTS " + TABLE_STAFF_ATTENDANCE
                    + "( "+COLUMN_UNIQUE_ID+" text primary key null, "
                    +COLUMN_STAFF_id+" text null, "
                    +COLUMN_DEVICE_ID+" text null, "
                    +COLUMN_STAFF_TYPE+" text null, "
                    +COLUMN_SWIPE_STATUS+" text null, "
                    +COLUMN_SWIPE_TIME_STAMP+" text null); ";

    //create table statements
    private static final String STAFF_ATTENDANCE_TABLE_CREATE_V2 =
            "create table IF NOT EXISTS " + TABLE_STAFF_ATTENDANCE
                    + "( "+COLUMN_UNIQUE_ID+" text primary key null, "
                    +COLUMN_STAFF_id+" text null, "
                    +COLUMN_DEVICE_ID+" text null, "
                    +COLUMN_STAFF_TYPE+" text null, "
                    +COLUMN_SWIPE_STATUS+" text null, "
                    +COLUMN_SWIPE_TIME_STAMP+" text null, "
                    +COLUMN_ATTEND_IMG + " text null DEFAULT null, "
                    +COLUMN_BODY_TEMP + " text null DEFAULT null, "
                    +COLUMN_BODY_TEMP_UNITS + " text null DEFAULT null, "
                    +COLUMN_HAS_MASK + " text null DEFAULT null, "
                    +COLUMN_HAS_GLOVES + " text null DEFAULT null, "
                    +COLUMN_STAFF_BLOCK_ID+" text null DEFAULT null);" ;

    public ACStaffAttendanceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the application context
     * is kept instead of the caller's.
     */
    public static synchronized ACStaffAttendanceDBHelper getInstance(Context context) {
        if (ACStaffAttendanceDBHelper.mInstance == null) {
            ACStaffAttendanceDBHelper.mInstance = new ACStaffAttendanceDBHelper(context.getApplicationContext());
        }

        return ACStaffAttendanceDBHelper.mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Although named V2, this statement holds every column through version 4, in the same
        // order the upgrade cases append them, so fresh and upgraded files have matching layouts.
        db.execSQL(STAFF_ATTENDANCE_TABLE_CREATE_V2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"Upgrading database from version " + oldVersion + " to "
                + newVersion);

        // Each version above the stored one is applied in turn. For example, a file at version 2
        // opened with version 4 runs case 3, which adds body_temp, body_temp_units, has_mask and
        // has_gloves. It then runs case 4, which adds block_id, and it skips case 2 because
        // attend_img already exists.
        for(int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 2:
                    // Upgrade from version 1 to 2:
                    db.execSQL("ALTER TABLE " + TABLE_STAFF_ATTENDANCE + " ADD COLUMN attend_img text default null");
                    break;
                case 3:
                    db.execSQL("ALTER TABLE " + TABLE_STAFF_ATTENDANCE + " ADD COLUMN body_temp text DEFAULT null");
                    db.execSQL("ALTER TABLE " + TABLE_STAFF_ATTENDANCE + " ADD COLUMN body_temp_units text DEFAULT null");
                    db.execSQL("ALTER TABLE " + TABLE_STAFF_ATTENDANCE + " ADD COLUMN has_mask text DEFAULT null");
                    db.execSQL("ALTER TABLE " + TABLE_STAFF_ATTENDANCE + " ADD COLUMN has_gloves text DEFAULT null");
                    break;
                case 4:
                    // Columns added by ALTER TABLE default to null, so attendance rows saved
                    // before the upgrade read null for block_id and the other new fields.
                    db.execSQL("ALTER TABLE " + TABLE_STAFF_ATTENDANCE + " ADD COLUMN block_id text DEFAULT null");
                    break;

            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (ACStaffAttendanceDBHelper.mInstance != null) {
            ACStaffAttendanceDBHelper.mInstance.close();
        }
        if (ACStaffAttendanceDBHelper.mDatabase != null) {
            ACStaffAttendanceDBHelper.mDatabase.close();
        }
        super.finalize();
    }

    public synchronized SQLiteDatabase getDB() {
        if (ACStaffAttendanceDBHelper.mDatabase == null) {
            // This first getWritableDatabase call is where onCreate or onUpgrade runs.
            ACStaffAttendanceDBHelper.mDatabase = ACStaffAttendanceDBHelper.mInstance.getWritableDatabase();
        }
        return ACStaffAttendanceDBHelper.mDatabase;
    }
}
