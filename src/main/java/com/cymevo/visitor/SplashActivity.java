/*
 * Shows the splash layout and sets it again when the configuration changes. On back press, if the
 * front task holds exactly two activities, the whole task moves to the background; otherwise
 * normal back handling runs.
 */
package com.cymevo.visitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;

public class SplashActivity extends Activity {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     setContentView(R.layout.splash);
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    }
    
	@Override
    public void onBackPressed() {
		Context ctx = this;
	    ActivityManager mngr = (ActivityManager) ctx
	            .getSystemService(Context.ACTIVITY_SERVICE);

	    List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
	    
	    // The first entry of getRunningTasks is the task currently in front.
	    if (taskList.get(0).numActivities == 2) {
	        moveTaskToBack(true);
	    } else {
	        super.onBackPressed();    
	    }
    }
}
