/*
 * Maintains the ru_member table, which links a user_id to an ru_id with a status, a resident
 * status and a relationship type, in the shared community database. A single lazily created
 * instance serializes all access through synchronized methods. Links are keyed by the ru_id and
 * user_id pair: checkRUMemberAssociation tests for one, insertRUMember adds one,
 * update_ru_member_association rewrites one and delete_ru_member_association removes one. Lookups
 * return cursors that are positioned on their first row and left open, while the membership check
 * closes its cursor and returns a boolean.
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

public class ACRUMemberDataSource {
    private static final String TAG = "ACRUMemberDataSource";
    private SQLiteDatabase database = null;
    /**
     * Holds whichever cursor was produced last; checkRUMemberAssociation closes the one it stores,
     * while the query methods leave theirs open.
     */
    Cursor mCursor;
    private ACCommunityDBHelper dbHelper;
    private static ACRUMemberDataSource mInstance = null;

    private ACRUMemberDataSource(Context ctx) {
        dbHelper = ACCommunityDBHelper.getInstance(ctx);
        database = dbHelper.getDB();
    }

    public static synchronized ACRUMemberDataSource getInstanceDataSource(Context ctx) {
        if (mInstance == null) {
            mInstance = new ACRUMemberDataSource(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized long insertRUMember(String status,
                                          String ru_id,
                                          String user_id,
                                          int resident_status,
                                          String relationship_type){

        ContentValues initialValues = new ContentValues();
        initialValues.put("status", status);
        initialValues.put("user_id", user_id);
        initialValues.put("ru_id", ru_id);
        initialValues.put("resident_status", resident_status);
        initialValues.put("relationship_type", relationship_type);
        // Stays 0 only when the insert raises a constraint exception; a row skipped by
        // CONFLICT_IGNORE does not throw.
        long ru_member_id = 0;
        try {
            ru_member_id = database.insertWithOnConflict("ru_member", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. RU Member already exists in table");
        }
        return ru_member_id;
    }

    public synchronized Cursor getmember(String ru_id) throws SQLException {
        String[] columns = null;
        Cursor mCursor = database.query(true, "ru_member", columns,
                "ru_id= ? and status = 'Active'", new String[]{String.valueOf(ru_id)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    public synchronized boolean checkRUMemberAssociation(String ru_id, String user_id){
        // Unlike the lookups, this ignores status, so an inactive link still counts as an
        // association.
        mCursor = database.rawQuery("SELECT * FROM ru_member WHERE ru_id = ? and user_id = ? ;",
                new String[]{ru_id,user_id});
        if (mCursor != null && mCursor.getCount() > 0) {
            // At least one row: the member is associated with the RU
            mCursor.close();
            return true;
        } else {
            mCursor.close();
            return false;
        }

    }
    public synchronized void delete_ru_member_association(String ru_id, String user_id) {
        database.delete("ru_member", "ru_id = ? and user_id = ?", new String[]{ru_id, user_id});
    }

    public synchronized void clear_ru_member_table() {
        database.delete("ru_member", null, null);
    }


    public synchronized int update_ru_member_association(String ruId, String userId, String status,
                                                         int residentStatus, String relationship)  {
        ContentValues initialValues = new ContentValues();
        initialValues.put("status", status);
        // ru_id and user_id are written with the same values the where clause matches on, so the
        // key columns stay as they are and only status, resident status and relationship change.
        initialValues.put("ru_id", ruId);
        initialValues.put("user_id", userId);
        initialValues.put("resident_status", residentStatus);
        initialValues.put("relationship_type", relationship);
        // Returns the number of rows changed; 0 means no link exists for this pair and nothing was
        // written.
        return database.update("ru_member", initialValues, "ru_id = ? and user_id= ?",
                new String[]{String.valueOf(ruId), String.valueOf(userId)});

    }

    public synchronized Cursor getRUMemberByUserId(String user_id) throws SQLException {

        String[] columns = null;
        Cursor mCursor = database.query(true, "ru_member", columns,
                "user_id= ? and status = 'Active'", new String[]{String.valueOf(user_id)}, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }
    public synchronized Cursor getRuMember() throws SQLException {

        String[] columns = null;
        // Every link, whatever its status.
        Cursor mCursor = database.query(true, "ru_member", columns,
                null, null, null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

}
