/*
 * Manages maintenance staff rows in the Maintanence_Staff table of the community database. Rows
 * are matched either by staff_user_id, as in the full update, the delete, getStaff and
 * getStaffNameByUserID, or by staff_id, as in the short update, getStaffByID and
 * getStaffNameByStaffID. A lazily created single instance runs every method under its own lock.
 * Lookups return an open cursor moved to the first row, while staff_checkRow and the two name
 * lookups close their cursor and return a plain value.
 */
package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.db.ACCommunityDBHelper;

public class ACStaffDataSource {
    private static final String TAG = "ACStaffDataSource";
    private SQLiteDatabase database = null;
    /**
     * Holds the last cursor created here; the check and the name lookups close it, and the other
     * lookups leave it open for the caller.
     */
    Cursor mCursor;
    private ACCommunityDBHelper dbHelper;
    private static ACStaffDataSource mInstance = null;

    private ACStaffDataSource(Context ctx) {
        dbHelper = ACCommunityDBHelper.getInstance(ctx);
        database = dbHelper.getDB();
    }

    public static synchronized ACStaffDataSource getInstanceDataSource(Context ctx) {
        if (mInstance == null) {
            mInstance = new ACStaffDataSource(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized boolean staff_checkRow(String user_id) {
        // Any row for this user counts, whatever its status.
        mCursor = database.rawQuery("SELECT * FROM Maintanence_Staff WHERE staff_user_id=?",
                new String[]{user_id});
        if (mCursor != null && mCursor.getCount() > 0) {
            // At least one row: the staff member exists
            mCursor.close();
            return true;
        } else {
            mCursor.close();
            return false;
        }
    }

    public synchronized Cursor staff_getTable() {
        // Projects five columns only, so this cursor carries no profile images, no status, and no
        // ids other than staff_user_id.
        String[] Columns = new String[]{"staff_name", "staff_role", "staff_email", "staff_phno", "staff_user_id"};
        // Active staff only, sorted by name from A to Z; unlike the other lookups, this query is
        // not distinct.
        Cursor mCursor = database.query("Maintanence_Staff", Columns, "status='Active'",
                null, null, null, "staff_name ASC"
        );
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public synchronized long staff_insertRow(String staff_name,
                                             String staff_role,
                                             String staff_email,
                                             String staff_phno,
                                             String staff_user_id,
                                             String status,
                                             String profile_image,
                                             String profile_image_full_path,
                                             String staff_id,
                                             String staff_unique_id,
                                             String vacc_dose_count) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_name", staff_name);
        initialValues.put("staff_role", staff_role);
        initialValues.put("staff_email", staff_email);
        initialValues.put("staff_phno", staff_phno);
        initialValues.put("staff_user_id", staff_user_id);
        initialValues.put("status", status);
        initialValues.put("profile_image", profile_image);
        initialValues.put("profile_image_full_path", profile_image_full_path);
        initialValues.put("staff_id", staff_id);
        initialValues.put("staff_unique_id", staff_unique_id);
        initialValues.put("vacc_dose_count", vacc_dose_count);
        // Plain insert with no conflict handling here; on failure, Android's insert returns -1
        // instead of throwing.
        return database.insert("Maintanence_Staff", null, initialValues);
    }

    public synchronized boolean staff_updateRow(String staff_name,
                                                String staff_role,
                                                String staff_email,
                                                String staff_phno,
                                                String staff_user_id,
                                                String status,
                                                String profile_image,
                                                String profile_image_full_path,
                                                String staff_id,
                                                String staff_unique_id,
                                                String vacc_dose_count) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_name", staff_name);
        initialValues.put("staff_role", staff_role);
        initialValues.put("staff_email", staff_email);
        initialValues.put("staff_phno", staff_phno);
        // staff_user_id selects the row and is not updated
        initialValues.put("status", status);
        initialValues.put("profile_image", profile_image);
        initialValues.put("profile_image_full_path", profile_image_full_path);
        initialValues.put("staff_id", staff_id);
        initialValues.put("staff_unique_id", staff_unique_id);
        initialValues.put("vacc_dose_count", vacc_dose_count);

        // Returns true when at least one row with this staff_user_id changed; false means no such
        // staff row exists.
        return database.update("Maintanence_Staff", initialValues, "staff_user_id=?", new String[]{String.valueOf(staff_user_id)}) > 0;
    }
    /**
     * This overload is keyed by staff_id rather than staff_user_id and changes only
     * staff_unique_id.
     */
    public synchronized boolean staff_updateRow(String staffId, String staffUniqueId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("staff_unique_id", staffUniqueId);
        return database.update("Maintanence_Staff", initialValues, "staff_id = ?", new String[]{String.valueOf(staffId)}) > 0;
    }
    public synchronized void staff_deleteRow(String staff_user_id) {
        database.delete("Maintanence_Staff", "staff_user_id = ?", new String[]{staff_user_id});
    }

    public synchronized void clear_TABLE_STAFF() {
        database.delete("Maintanence_Staff", null, null);
    }

    public synchronized Cursor getStaff(String id) throws SQLException {

        String[] columns = null;
        Cursor mCursor = database.query(true, "Maintanence_Staff", columns,
                "staff_user_id= ?", new String[]{String.valueOf(id)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }
    /**
     * Same as getStaff, but matches the staff_id column instead of staff_user_id.
     */
    public synchronized Cursor getStaffByID(String id) throws SQLException {
        String[] columns = null;
        Cursor mCursor = database.query(true, "Maintanence_Staff", columns,
                "staff_id= ?", new String[]{String.valueOf(id)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public synchronized Cursor getMaintStaffMembers() throws SQLException {

        String[] columns = null;
        // Active staff with all columns and no sort order, unlike staff_getTable, which projects
        // and sorts.
        Cursor mCursor = database.query(true, "Maintanence_Staff", columns,
                "status = 'Active'", null, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    public synchronized String getStaffNameByUserID(String id) throws SQLException {

        String[] columns = null;
        Cursor mCursor = database.query(true, "Maintanence_Staff", columns,
                "staff_user_id= ?", new String[]{String.valueOf(id)}, null, null, null, null);
        this.mCursor = mCursor;
        String staffName = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                // Index 1 is the second column in the table's column order and is read as the
                // name; when several rows match, only the first is read.
                staffName = mCursor.getString(1);
            }
        }

        // The cursor is closed before returning, so only the string leaves the method; null means
        // no row matched.
        this.mCursor.close();
        return staffName;

    }
    public synchronized String getStaffNameByStaffID(String id) throws SQLException {

        String[] columns = null;
        Cursor mCursor = database.query(true, "Maintanence_Staff", columns,
                "staff_id= ?", new String[]{String.valueOf(id)}, null, null, null, null);
        this.mCursor = mCursor;
        String staffName = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                // Same column-index read as getStaffNameByUserID, but rows are matched by
                // staff_id.
                staffName = mCursor.getString(1);
            }
        }

        this.mCursor.close();
        return staffName;

    }

}
