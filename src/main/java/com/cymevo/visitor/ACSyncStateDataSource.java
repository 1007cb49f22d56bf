/*
 * Keeps sync records keyed by datatype in the sync_state table, each holding a local time and a
 * sync time. getLatestSyncTime reads the stored sync_time for a datatype, insertSyncState adds a
 * row, and updateSyncState rewrites the rows for a datatype.
 */
package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.cymevo.visitor.db.ACCommunityDBHelper;

public class ACSyncStateDataSource {
    private static final String TAG = "ACSyncStateDataSource";
    private SQLiteDatabase database = null;
    Cursor mCursor;
    private ACCommunityDBHelper dbHelper;
    private static ACSyncStateDataSource mInstance = null;

    private ACSyncStateDataSource(Context ctx) {
        dbHelper = ACCommunityDBHelper.getInstance(ctx);
        database = dbHelper.getDB();
    }

    public static synchronized ACSyncStateDataSource getInstanceDataSource(Context ctx) {
        if (mInstance == null) {
            mInstance = new ACSyncStateDataSource(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized long insertSyncState(String datatype,
                                             String local_time,
                                             String sync_time) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("datatype", datatype);
        initialValues.put("local_time", local_time);
        initialValues.put("sync_time", sync_time);
        // Plain insert, and nothing here prevents a second row for the same datatype;
        // updateSyncState would then change both rows together.
        long sycnState_Id = database.insert("sync_state", null, initialValues);
        return sycnState_Id;
    }

    public synchronized String getLatestSyncTime ( String datatype){
        String SyncTime = null;
        String statement = "Select sync_time from sync_state where datatype = ?";
        // simpleQueryForString returns the first column of the first row, and with no ORDER BY,
        // which row comes first is not fixed when a datatype has several rows.
        SQLiteStatement st = database.compileStatement(statement);
        st.bindString(1, String.valueOf(datatype));

        try{
            SyncTime = st.simpleQueryForString();
        }catch (SQLiteDoneException e){
            Log.w(TAG," No Record Found for Datatype "+ datatype);
        }finally {
            st.close();
        }

        return SyncTime;
    }

    public synchronized int updateSyncState (String datatype, String local_time, String sync_time) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("sync_time", sync_time);
        initialValues.put("local_time", local_time);
        // Returns 0 when no row exists for the datatype, and nothing is created in that case.
        return database.update("sync_state", initialValues, "datatype = ?", new String[]{String.valueOf(datatype)});
    }

    public synchronized void clear_sync_taable() {
        database.delete("sync_state", null, null);
    }
}
