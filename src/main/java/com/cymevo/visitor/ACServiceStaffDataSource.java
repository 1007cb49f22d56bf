/*
 * Stores service staff in the service_staff table, keyed by staff_id, and their unit assignments
 * in service_staff_ru, keyed by staff_id, ru_id and start_date together. One lazily built instance
 * synchronizes every method, so this class never writes the two tables from two threads at once.
 * For each table it offers an existence check, an insert that ignores conflicts, an update by key,
 * a delete and a full clear, plus lookups whose cursors come back open and positioned on the first
 * row. The check methods close their own cursor and return a boolean instead.
 */
package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACCommunityDBHelper;

public class ACServiceStaffDataSource {
    private static final String TAG = "ACServiceStaffDataSrc";
    private SQLiteDatabase database = null;
    /**
     * Holds the last cursor created by any method; the check methods close it, and the lookups
     * leave it open for the caller.
     */
    Cursor mCursor;
    private ACCommunityDBHelper dbHelper;
    private static ACServiceStaffDataSource mInstance = null;

    private ACServiceStaffDataSource(Context ctx) {
        dbHelper = ACCommunityDBHelper.getInstance(ctx);
        database = dbHelper.getDB();
    }

    public static synchronized ACServiceStaffDataSource getInstanceDataSource(Context ctx) {
        if (mInstance == null) {
            mInstance = new ACServiceStaffDataSource(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Writes thirteen columns; the staffGender value goes into the column named gender.
     */
    public synchronized long insertStaff(String staffId,
                                         String staffName,
                                         String staffAliasName,
                                         String lastUpdatedOn,
                                         String contactNumber,
                                         String status,
                                         String staffRole,
                                         String staffGender,
                                         String profileImageFullPath,
                                         String profileImage,
                                         String idCardNum,
                                         String staffUniqueId,
                                         String vaccDoseCount){
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_id", staffId);
        initialValues.put("staff_name", staffName);
        initialValues.put("staff_alias_name", staffAliasName);
        initialValues.put("last_updated_on", lastUpdatedOn);
        initialValues.put("contact_number", contactNumber);
        initialValues.put("status", status);
        initialValues.put("staff_role", staffRole);
        initialValues.put("gender", staffGender);
        initialValues.put("profile_image_full_path", profileImageFullPath);
        initialValues.put("profile_image", profileImage);
        initialValues.put("id_card_num" , idCardNum);
        initialValues.put("staff_unique_id", staffUniqueId);
        // vacc_dose_count is passed in as a String, so it is bound as text.
        initialValues.put("vacc_dose_count", vaccDoseCount);

        // Stays 0 when the constraint exception is caught; otherwise it takes the value returned
        // by insertWithOnConflict.
        long staffId_db = 0;
        try {
            staffId_db = database.insertWithOnConflict("service_staff", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Member already exists in table");
        }
        return staffId_db;
    }

    public synchronized Cursor getStaff(String staff_id) throws SQLException {

        String[] columns = null;
        Cursor mCursor = database.query(true, "service_staff", columns,
                "staff_id= ?", new String[]{String.valueOf(staff_id)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }
    public synchronized Cursor getServiceStaffMembers() throws SQLException {

        String[] columns = null;
        Cursor mCursor = database.query(true, "service_staff", columns,
                "status= 'Active'", null, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    public synchronized boolean checkServiceStaff(String staff_id){
        // Matches every row with this staff_id regardless of status, so an inactive staff member
        // still counts as existing.
        String query = "SELECT * FROM service_staff WHERE staff_id= ?;";
        mCursor = database.rawQuery(query, new String[]{String.valueOf(staff_id)}
        );
        if (mCursor != null && mCursor.getCount() > 0) {
            // At least one row: the service staff exists
            mCursor.close();
            return true;
        } else {
            mCursor.close();
            return false;
        }
    }

    /**
     * Rewrites every column except staff_id, which only selects the row; returns 0 when no row has
     * that staff_id.
     */
    public synchronized int updateServiceStaffInfo(String staffId,
                                         String staffName,
                                         String staffAliasName,
                                         String lastUpdatedOn,
                                         String contactNumber,
                                         String status,
                                         String staffRole,
                                         String staffGender,
                                         String profileImageFullPath,
                                         String profileImage,
                                         String idCardNum,
                                         String staffUniqueId,
                                        String vaccDoseCount){
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_name", staffName);
        initialValues.put("staff_alias_name", staffAliasName);
        initialValues.put("last_updated_on", lastUpdatedOn);
        initialValues.put("contact_number", contactNumber);
        initialValues.put("status", status);
        initialValues.put("staff_role", staffRole);
        initialValues.put("gender", staffGender);
        initialValues.put("profile_image_full_path", profileImageFullPath);
        initialValues.put("profile_image", profileImage);
        initialValues.put("id_card_num" , idCardNum);
        initialValues.put("staff_unique_id", staffUniqueId);
        initialValues.put("vacc_dose_count", vaccDoseCount);
        return database.update("service_staff", initialValues, "staff_id = ?", new String[]{String.valueOf(staffId)});

    }
    /**
     * This overload changes only staff_unique_id and leaves the other columns as they are.
     */
    public synchronized int updateServiceStaffInfo(String staffId, String staffUniqueId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_unique_id", staffUniqueId);
        return database.update("service_staff", initialValues, "staff_id = ?", new String[]{String.valueOf(staffId)});

    }

    /**
     * Deletes only the service_staff row; this staff member's assignments in service_staff_ru are
     * removed by the separate service_staff_RU_delete.
     */
    public synchronized void staff_deleteRow(String staff_id) {
        database.delete("service_staff", "staff_id = ?", new String[]{staff_id});
    }

    public synchronized void clear_service_staff_table() {
        database.delete("service_staff", null, null);
    }

    public synchronized long insertStaffRU(String staffId,
                                           String ruId,
                                           String ruName,
                                           String startDate,
                                           String endDate,
                                           String lastUpdateOn){
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_id", staffId);
        initialValues.put("ru_id", ruId);
        initialValues.put("ru_name", ruName);
        initialValues.put("start_date", startDate);
        initialValues.put("end_date", endDate);
        initialValues.put("last_updated_on", lastUpdateOn);
        // Stays 0 when the insert throws a constraint exception.
        long ru_staff_id = 0;
        try {
            ru_staff_id = database.insertWithOnConflict("service_staff_ru", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Member already exists in table");
        }
        return ru_staff_id;
    }
    public synchronized boolean checkServiceStaffRU(String staffId, String ruId, String startDate){
        // A staff member can hold several assignments to the same unit that differ by start_date,
        // and this checks for the exact triple; the same staff and unit with a new start date
        // returns false.
        mCursor = database.rawQuery("SELECT * FROM service_staff_ru WHERE staff_id = ? and ru_id = ? and start_date = ? ;",
                new String[]{staffId,ruId, startDate});
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.close();
            return true;
        } else {
            mCursor.close();
            return false;
        }

    }

    public synchronized int updateServiceStaffRU(String staffId,  String ruId, String ruName, String startDate, String endDate, String lastUpdatedOn){
        ContentValues initialValues = new ContentValues();
        // ru_id and start_date are written with the values the where clause matched, so in effect
        // only ru_name, last_updated_on and end_date change.
        initialValues.put("ru_id", ruId);
        initialValues.put("ru_name", ruName);
        initialValues.put("last_updated_on", lastUpdatedOn);
        initialValues.put("start_date", startDate);
        initialValues.put("end_date", endDate);
        return database.update("service_staff_ru", initialValues, "staff_id = ? and ru_id = ? and start_date = ? ;",
                new String[]{staffId,ruId, startDate});

    }

    public synchronized void  service_staff_RU_delete(String staff_id) {
        // Removes all of one staff member's assignments, across every unit.
        database.delete("service_staff_ru", "staff_id = ?", new String[]{staff_id});
    }
    public synchronized void clear_service_staff_ru_table() {
        database.delete("service_staff_ru", null, null);
    }
    public synchronized Cursor getStaffRus(String staff_id) throws SQLException {

        String[] columns = null;
        // All assignment rows of one staff member, with no status or date filter.
        Cursor mCursor = database.query(true, "service_staff_ru", columns,
                "staff_id= ?", new String[]{String.valueOf(staff_id)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }
}
