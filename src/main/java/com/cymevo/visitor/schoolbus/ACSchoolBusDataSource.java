/*
 * Stores school bus records and bus swipe movement events in a local SQLite database that is
 * reached through a shared helper. Callers get one instance from getInstanceDataSource. Every
 * instance method is synchronized, so calls made through that instance run one at a time. Bus rows
 * are keyed by school_bus_id and movement rows by guid. Methods that return a Cursor first move it
 * to its first row, and the caller must close it.
 */
package com.cymevo.visitor.schoolbus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.db.ACSchoolBusDBHelper;

public class ACSchoolBusDataSource {
    /**
     * Created lazily on the first call to getInstanceDataSource and reused after that.
     */
    private static ACSchoolBusDataSource mInstance = null;
    private SQLiteDatabase database;
    private ACSchoolBusDBHelper dbHelper;

    /**
     * Takes the helper's database handle once, and every method below uses this same handle.
     */
    public ACSchoolBusDataSource(Context context) {
        this.dbHelper = ACSchoolBusDBHelper.getInstance(context);
        this.database = this.dbHelper.getDB();
    }

    /**
     * The static synchronized modifier and the inner block both lock the class monitor. Passing
     * the application context means the singleton keeps that context rather than the caller's.
     */
    public static synchronized ACSchoolBusDataSource getInstanceDataSource(Context context) {
        ACSchoolBusDataSource aCSchoolBusDataSource;
        synchronized (ACSchoolBusDataSource.class) {
            if (mInstance == null) {
                mInstance = new ACSchoolBusDataSource(context.getApplicationContext());
            }
            aCSchoolBusDataSource = mInstance;
        }
        return aCSchoolBusDataSource;
    }

    /**
     * Copies the model's profile image into the school_bus_img_url column. SQLiteDatabase.insert
     * returns the new row id, or -1 if the insert fails.
     */
    public synchronized long insertSchoolBus(SchoolBusListModel schoolBusListModel) {
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("school_bus_id", schoolBusListModel.getSchool_bus_id());
        contentValues.put("school_name", schoolBusListModel.getSchool_name());
        contentValues.put("route_number", schoolBusListModel.getRoute_number());
        contentValues.put("driver_name", schoolBusListModel.getDriver_name());
        contentValues.put("contact_number", schoolBusListModel.getContact_number());
        contentValues.put("school_bus_img_url", schoolBusListModel.getProfile_image());
        return this.database.insert(ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES, null, contentValues);
    }

    /**
     * Deletes every row whose school_bus_id matches. Nothing happens if no row matches.
     */
    public synchronized void deleteSchoolBus(String schoolBusId) {
        this.database.delete(ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES, "school_bus_id = ?", new String[]{schoolBusId});
    }

    /**
     * Rewrites every column except the key, matching rows on the model's school_bus_id. Returns
     * the number of rows changed, which is 0 when that id is not stored.
     */
    public synchronized int updateSchoolBus(SchoolBusListModel schoolBusListModel) {
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("school_name", schoolBusListModel.getSchool_name());
        contentValues.put("route_number", schoolBusListModel.getRoute_number());
        contentValues.put("driver_name", schoolBusListModel.getDriver_name());
        contentValues.put("contact_number", schoolBusListModel.getContact_number());
        contentValues.put("school_bus_img_url", schoolBusListModel.getProfile_image());
        return this.database.update(ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES, contentValues, "school_bus_id = ?",
                new String[]{String.valueOf(schoolBusListModel.getSchool_bus_id())});
    }

    /**
     * The result of moveToFirst is ignored, so on an empty table the cursor holds no row. Callers
     * should check getCount before reading.
     */
    public synchronized Cursor getSchoolBuses() {
        Cursor query;
        query = this.database.query(ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES, null, null, null, null, null, null);
        if (query != null) {
            query.moveToFirst();
        }
        return query;
    }

    /**
     * Runs a DISTINCT query because the first argument is true. The cursor is placed on the first
     * match, if one exists.
     */
    public synchronized Cursor getSchoolBusByID(String str) {
        Cursor query;
        query = this.database.query(true, ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES, null, "school_bus_id = ?",
                new String[]{String.valueOf(str)}, null, null, null, null);
        if (query != null) {
            query.moveToFirst();
        }
        return query;
    }

    /**
     * Returns true when at least one row has this id. The cursor is closed before either return.
     */
    public synchronized boolean checkSchoolBus(String str) {
        Cursor rawQuery;
        rawQuery = this.database.rawQuery("SELECT * FROM " + ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES
                + " WHERE school_bus_id= ?;", new String[]{String.valueOf(str)});
        if (rawQuery == null || rawQuery.getCount() <= 0) {
            rawQuery.close();
            return false;
        }
        rawQuery.close();
        return true;
    }

    /**
     * Stores one swipe event. The guid identifies the row for later removal by
     * deleteSchBusMovement. Returns the row id, or -1.
     */
    public synchronized long insertSchoolBusMovement(String schBusID, String deviceId, String eventType, String swipeTimestamp, String guid) {
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("school_bus_id", schBusID);
        contentValues.put("device_id", deviceId);
        contentValues.put("event_type", eventType);
        contentValues.put("swipe_timestamp", swipeTimestamp);
        contentValues.put("guid", guid);
        return this.database.insert(ACSchoolBusDBHelper.TABLE_SCHOOL_BUS_MOVEMENT, null, contentValues);
    }


    public synchronized Cursor getSchoolBusMovement() {
        Cursor query;
        query = this.database.query(ACSchoolBusDBHelper.TABLE_SCHOOL_BUS_MOVEMENT, null, null, null, null, null, null);
        if (query != null) {
            query.moveToFirst();
        }
        return query;
    }


    /**
     * Deletes only the movement rows that carry this guid, so each event can be dropped on its
     * own.
     */
    public synchronized void deleteSchBusMovement(String guid) {
        this.database.delete(ACSchoolBusDBHelper.TABLE_SCHOOL_BUS_MOVEMENT, "guid = ?", new String[]{guid});
    }

    /**
     * A null where clause deletes every movement row.
     */
    public synchronized void clear_sch_bus_movements() {
        this.database.delete(ACSchoolBusDBHelper.TABLE_SCHOOL_BUS_MOVEMENT, null, null);
    }

    /**
     * A null where clause deletes every bus row. Movement rows are not touched.
     */
    public synchronized void clear_sch_buses() {
        this.database.delete(ACSchoolBusDBHelper.TABLE_SCHOOL_BUSES, null, null);
    }
}
