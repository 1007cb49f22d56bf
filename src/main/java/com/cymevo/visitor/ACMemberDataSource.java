/*
 * Reads and writes rows of the member table in the database opened by ACCommunityDBHelper, and
 * joins it with ru_member to list a unit's active members. One shared instance is created lazily
 * by getInstanceDataSource, and every data method is synchronized on it, so calls from different
 * threads run one at a time. Insert and update take the same ten column values with user_id as the
 * row key, and the update leaves user_id unchanged. Each query method returns an open cursor
 * already moved to its first row and also stores it in mCursor, which the next query overwrites.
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

public class ACMemberDataSource {
    private static final String TAG = "ACMemberDataSource";
    private SQLiteDatabase database = null;
    /**
     * Holds the last cursor handed out by a query method; each query replaces it, and nothing in
     * this class closes it, so the cursor stays with the caller.
     */
    Cursor mCursor;
    private ACCommunityDBHelper dbHelper;
    private static ACMemberDataSource mInstance = null;

    private ACMemberDataSource(Context ctx) {
        dbHelper = ACCommunityDBHelper.getInstance(ctx);
        database = dbHelper.getDB();
    }

    /**
     * Static synchronized so that two threads racing on the first call cannot build two instances;
     * the application context is passed on instead of whatever context the caller supplied.
     */
    public static synchronized ACMemberDataSource getInstanceDataSource(Context ctx) {
        if (mInstance == null) {
            mInstance = new ACMemberDataSource(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized long insertMember(String user_id,
                                             String full_name,
                                             String profile_image,
                                             String last_updated_on,
                                             String mobile_number,
                                             String alt_cont_num,
                                             String alt_cont_num_one,
                                             String alt_cont_num_two,
                                             String profile_image_full_path,
                                             String pin_number) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("user_id", user_id);
        initialValues.put("full_name", full_name);
        initialValues.put("profile_image", profile_image);
        initialValues.put("last_updated_on", last_updated_on);
        initialValues.put("mobile_number", mobile_number);
        initialValues.put("alt_cont_num", alt_cont_num);
        initialValues.put("alt_cont_num_one", alt_cont_num_one);
        initialValues.put("alt_cont_num_two", alt_cont_num_two);
        initialValues.put("profile_image_full_path", profile_image_full_path);
        initialValues.put("pin_number", pin_number);
        // Stays 0 if the insert throws; with CONFLICT_IGNORE a duplicate key is skipped without an
        // exception, and the catch only covers constraint failures that still surface.
        long mem_id = 0;
        try {
            mem_id = database.insertWithOnConflict("member", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Member already exists in table");
        }
        return mem_id;
     }
    public synchronized Cursor getmember(String user_id) throws SQLException {

        String[] columns = null;
        // distinct=true with a null column list selects every column and drops identical rows;
        // String.valueOf turns a null id into the text "null" rather than failing.
        Cursor mCursor = database.query(true, "member", columns,
                "user_id= ?", new String[]{String.valueOf(user_id)}, null, null, null, null);
        this.mCursor = mCursor;
        // moveToFirst returns false on an empty result and that value is ignored, so the caller
        // has to check getCount or the position before reading columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }
    public synchronized Cursor getmembers() throws SQLException {

        String[] columns = null;
        // No selection, so this returns every member row, which may be none.
        Cursor mCursor = database.query(true, "member", columns,
                null, null, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    public synchronized  int updateMemberInfo(String user_id,
                                 String full_name,
                                 String profile_image,
                                 String last_updated_on,
                                 String mobile_number,
                                 String alt_cont_num,
                                 String alt_cont_num_one,
                                 String alt_cont_num_two,
                                 String profile_image_full_path,
                                 String pin_number) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("full_name", full_name);
        initialValues.put("profile_image", profile_image);
        initialValues.put("last_updated_on", last_updated_on);
        initialValues.put("mobile_number", mobile_number);
        initialValues.put("alt_cont_num", alt_cont_num);
        initialValues.put("alt_cont_num_one", alt_cont_num_one);
        initialValues.put("alt_cont_num_two", alt_cont_num_two);
        initialValues.put("profile_image_full_path", profile_image_full_path);
        initialValues.put("pin_number", pin_number);
        // Returns the number of rows changed, 0 when no member has this user_id; no row is created
        // in that case.
        return database.update("member", initialValues, "user_id = ?", new String[]{String.valueOf(user_id)});
    }
    public synchronized void clear_members_table() {
        // A null where clause deletes every row in member.
        database.delete("member", null, null);
    }

     public synchronized Cursor getMemberByPinNumber(String pin) throws SQLException {
        String[] columns = {};

        Cursor mCursor = database.query(true, "member", columns,
                "pin_number= ?", new String[]{String.valueOf(pin)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
     }
     public synchronized Cursor getUnitMembers(String ruId){
        // Joins member to ru_member on user_id and keeps only Active links; the single ? inside IN
        // binds one string, so binding "12" matches rows whose ru_id equals 12, while "12,13" is
        // compared as one value rather than as a list. SELECT * returns the columns of both
        // tables, so user_id appears twice.
        String query = "SELECT *  FROM member,ru_member WHERE member.user_id=ru_member.user_id and ru_member.status = 'Active' and ru_id IN (?);";
        Cursor mCursor = database.rawQuery(query, new String[]{String.valueOf(ruId)});
       this.mCursor = mCursor;
       if(mCursor != null) {
           mCursor.moveToFirst();
       }
       return mCursor;
     }


}
