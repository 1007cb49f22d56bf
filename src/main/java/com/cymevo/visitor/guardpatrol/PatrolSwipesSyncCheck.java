/*
 * Counts the stop swipes in the local patrol store and, if there is at least one, starts
 * PatrolSwipesDataSyncTask to send them to the server; with none it only logs a message.
 */
package com.cymevo.visitor.guardpatrol;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.R;

public class PatrolSwipesSyncCheck {
    Context context;

    private static final String TAG="PatrolSwipesSyncCheck";

    public PatrolSwipesSyncCheck(Context context) {
        this.context = context;
    }

    public void startSyncService(){
        ACPatrolDataSource aCPatrolDataSource=ACPatrolDataSource.getInstanceDataSource(context);

        //Get Count Of Patrol Stop Swipes Synchronization Pending
        Cursor sync_pending_count=null;
        sync_pending_count=aCPatrolDataSource.getPatrolStopSwipes();
        // Only the row count is needed, so the cursor is closed right after reading it.
        int count=sync_pending_count.getCount();
        sync_pending_count.close();

        /*
        If Patrol records pending, Execute the
        task to synchronize them with the server
         */
        if(count!=0){
            PatrolSwipesDataSyncTask sync_task=new PatrolSwipesDataSyncTask(
                    context
            );
            // THREAD_POOL_EXECUTOR runs it beside other AsyncTasks instead of in the default
            // serial queue.
            sync_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Log.d(TAG, context.getString(R.string.no_records_to_synchronize_msg));
        }
    }
}
