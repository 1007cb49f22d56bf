/*
 * Checks whether the staff attendance data source holds any entries and, only if it does, starts
 * StaffAttendSyncJob in the background.
 */
package com.cymevo.visitor.core;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.ACStaffAttendanceDataSource;
import com.cymevo.visitor.R;

public class StaffAttdSyncCheck {
    private static final String TAG = "StaffAttdSyncCheck" ;
    Context context;
    public StaffAttdSyncCheck(Context context) {
        this.context = context;
    }

    /**
     * The cursor is opened only to count its rows and is closed before the job starts; with zero
     * rows, only a debug log is written. THREAD_POOL_EXECUTOR lets the job run alongside other
     * AsyncTasks instead of queuing on the default serial executor.
     */
    public void startSyncService(){
        ACStaffAttendanceDataSource dataSource = ACStaffAttendanceDataSource.getInstanceDataSource(context);
        Cursor entries = dataSource.getStaffAttendanceEntries();
        int entries_count = entries.getCount();
        entries.close();

        if(entries_count != 0)
            new StaffAttendSyncJob(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            Log.d(TAG, context.getString(R.string.no_records_to_synchronize_msg));

    }
}
