/*
 * Counts the stored school bus movement rows on the calling thread. It starts
 * SchBusMovDataSyncTask only if at least one row exists, and otherwise just logs that there is
 * nothing to synchronize.
 */
package com.cymevo.visitor.schoolbus;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.R;

public class SchBusMovSyncCheck {
    private static final String TAG = "StaffAttdSyncCheck";
    Context context;

    public SchBusMovSyncCheck(Context context) {
        this.context = context;
    }

    public void startSyncService() {
        //check records to synchronize
        int recordsToSync=0;
        ACSchoolBusDataSource dbHelper = ACSchoolBusDataSource.getInstanceDataSource(context);
        // The cursor is used only for its count and is closed at once. The task runs its own query
        // later, so rows added in between are still sent.
        Cursor cursor=dbHelper.getSchoolBusMovement();
        recordsToSync+=cursor.getCount();
        cursor.close();
        if(recordsToSync != 0) {
            //start background task to synchronize school bus movement
            SchBusMovDataSyncTask schBusMovDataSyncTask = new SchBusMovDataSyncTask(context);
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor. AsyncTask expects this call to
            // come from the UI thread.
            schBusMovDataSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            //show message through log
            Log.d(TAG, context.getString(R.string.no_records_to_synchronize_msg));
        }
    }
}
