/*
 * Counts the route logs that are not yet synced and starts RouteLogsDataSyncTask in the background
 * only if at least one exists. Otherwise it just writes a debug log line.
 */
package com.cymevo.visitor.guardpatrol;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.R;

public class PatrolRouteLogsSyncCheck {

    Context context;
    private final static String TAG = "RouteLogsSyncCheck";

    public PatrolRouteLogsSyncCheck(Context mContext) {
        context = mContext;
    }

    public void startSyncService() {

        ACPatrolDataSource mPatrolDS = ACPatrolDataSource.getInstanceDataSource(context);
        Cursor csr = mPatrolDS.getUnSyncRouteLogs();

        int log_count = csr.getCount();
        // The cursor is only used for its count, so it is closed at once. The query itself runs on
        // the calling thread.
        csr.close();

        //If theres any records to sync, do so.
        if (log_count != 0) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new RouteLogsDataSyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }else{
            Log.d(TAG,context.getString(R.string.no_records_to_synchronize_msg));
        }
    }
}
