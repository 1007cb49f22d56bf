/*
 * Records staff attendance swipes in a table defined by ACStaffAttendanceDBHelper, a database
 * separate from the community one used by the other data sources. insertStaffAttendance adds a
 * swipe keyed by unique_id, and getStaffAttendanceEntries returns all stored rows.
 * updateAttendImage sets the image of a stored swipe afterwards, and deleteStaffAttendance removes
 * one swipe by unique_id. One lazily created, synchronized instance serializes access.
 */
package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACStaffAttendanceDBHelper;

public class ACStaffAttendanceDataSource {
    private static final String TAG = "ACStaffAttDataSource";
    private SQLiteDatabase database = null;
    /**
     * Holds the last cursor returned by getStaffAttendanceEntries; it is left open for the caller.
     */
    Cursor mCursor;
    private ACStaffAttendanceDBHelper dbHelper;
    private static ACStaffAttendanceDataSource mInstance = null;

    private ACStaffAttendanceDataSource(Context ctx) {
        dbHelper = ACStaffAttendanceDBHelper.getInstance(ctx);
        database = dbHelper.getDB();
    }

    public static synchronized ACStaffAttendanceDataSource getInstanceDataSource(Context ctx) {
        if (mInstance == null) {
            mInstance = new ACStaffAttendanceDataSource(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized long insertStaffAttendance(String staff_id,
                                                   String unique_id,
                                                   String device_id,
                                                   String staff_type,
                                                   String swipe_status,
                                                   String swipe_timestamp,
                                                   String attend_img,
                                                   String body_temperature,
                                                   String body_temperature_units,
                                                   String has_mask,
                                                   String has_gloves,
                                                   String block_id) {
        // Stays 0 if a constraint exception is caught.
        long atnd_id = 0;
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_id", staff_id);
        initialValues.put("unique_id", unique_id);
        initialValues.put("device_id", device_id);
        initialValues.put("staff_type", staff_type);
        initialValues.put("swipe_status", swipe_status);
        initialValues.put("swipe_timestamp", swipe_timestamp);
        // The six trailing arguments are optional: a null value leaves its key out of
        // ContentValues, so the column takes its table default, or NULL if it has none, rather
        // than an explicit null.
        if (attend_img!=null) {
            initialValues.put("attend_img", attend_img);
        }
        if (body_temperature!=null) {
            initialValues.put("body_temp", body_temperature);
        }
        if (body_temperature_units!=null) {
            initialValues.put("body_temp_units", body_temperature_units);
        }
        if (has_mask!=null) {
            initialValues.put("has_mask", has_mask);
        }
        if (has_gloves!=null) {
            initialValues.put("has_gloves", has_gloves);
        }
        if (block_id!=null) {
            initialValues.put("block_id", block_id);
        }

        try {
            atnd_id = database.insertWithOnConflict(ACStaffAttendanceDBHelper.TABLE_STAFF_ATTENDANCE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. attendance already exists in table");
        }
        return atnd_id;
    }

    public synchronized void deleteStaffAttendance (String unique_id) {

        // Removes every row whose unique_id matches; nothing is returned, so a miss goes
        // unnoticed.
        database.delete(ACStaffAttendanceDBHelper.TABLE_STAFF_ATTENDANCE, "unique_id = ?", new String[]{unique_id});
    }

    public synchronized Cursor getStaffAttendanceEntries() throws SQLException {

        String[] columns = null;
        // Every attendance row, distinct, in no set order because no ORDER BY is given.
        Cursor mCursor = database.query(true, ACStaffAttendanceDBHelper.TABLE_STAFF_ATTENDANCE, columns,
                null, null, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    public synchronized void clear_staff_attd_table() {
        database.delete(ACStaffAttendanceDBHelper.TABLE_STAFF_ATTENDANCE, null, null);
    }

    public synchronized boolean updateAttendImage(String uniqueId, String attendImg) {
        ContentValues cv = new ContentValues();
        cv.put("attend_img", attendImg);
        // rows > 0 reports whether any swipe with this unique_id existed; false means nothing was
        // changed.
        int rows = database.update(ACStaffAttendanceDBHelper.TABLE_STAFF_ATTENDANCE, cv, "unique_id=?", new String[]{uniqueId});

        return rows > 0;
    }

}
