package com.cymevo.visitor.core;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.R;

/**
 This class is used to check if any record is to be synchronized
 And then start the PassDataSyncJob class
 */
public class PassSyncCheck {
    Context context;
    private static final String TAG = "PassSyncCheck";

    public PassSyncCheck(Context context) {
        this.context = context;
    }

    /**
     * Counts pending entry syncs and pending exit syncs together. A single job handles both, and
     * it starts only if at least one record waits.
     */
    public void startPassSyncService(){
        //start pass sync service
        int recordsToSync;
        Cursor cursor;
        ACVisitorDataSource visitorDbHelper = ACVisitorDataSource.getInstanceDataSource(context);
        cursor = visitorDbHelper.getVistorsBySync();
        Cursor exitscursor = visitorDbHelper.getVistorsByExitSync();
        recordsToSync = (cursor.getCount() + exitscursor.getCount());
        // Both cursors are closed before the job starts, so the job does not share them.
        cursor.close();exitscursor.close();
        if (recordsToSync != 0) {
            // THREAD_POOL_EXECUTOR runs the job in parallel instead of behind other AsyncTasks on
            // the default serial executor.
            new PassDataSyncJob(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }else
            Log.d(TAG, context.getString(R.string.no_records_to_synchronize_msg));
    }
}
