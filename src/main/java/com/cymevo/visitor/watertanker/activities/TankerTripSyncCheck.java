package com.cymevo.visitor.watertanker.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

/**
 * 
 * This class is used to check if tanker trip data needs to be synchronized.
 * 
 *
 */

public class TankerTripSyncCheck {
	
	Context context;
	private static final String TAG = "TankerTripSyncCheck";
	
	public TankerTripSyncCheck(Context mContext){
		
		this.context = mContext;
		
	}
	
	/**
	 * The sync task is started on the thread pool executor only when at least one trip row is
	 * returned. The cursor is closed in both cases.
	 */
	public void startTankerTripSyncService(){
		
		//Start the sync task only if there are trips waiting to be synchronized
		Cursor mCursor = ACTankerTripDataSource.getInstanceDataSource(context).getTankTripsbySyncStatus();
		
		// With no pending trips the method only logs and starts nothing.
		if(mCursor.getCount() != 0)
			new TankerTripDataSyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			Log.d(TAG, "No Tanker Trips To Synchronize");
		
		mCursor.close();
		
	}
	
	private boolean isTripSyncServiceRunning() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	
	        if ("com.cymevo.visitor.watertanker.activities.TankerTripSyncService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
