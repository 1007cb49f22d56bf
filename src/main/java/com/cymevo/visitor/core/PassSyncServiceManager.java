/*
 * Reacts to network-change broadcasts: when the broadcast reports a connected network and the
 * device runs below Lollipop, it runs the sync checks for passes, staff attendance, tanker trips,
 * school bus movements, patrol swipes and patrol route logs in turn. Each check decides for itself
 * whether there is anything to sync, so this receiver only triggers them.
 */
package com.cymevo.visitor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cymevo.visitor.guardpatrol.PatrolRouteLogsSyncCheck;
import com.cymevo.visitor.guardpatrol.PatrolSwipesSyncCheck;
import com.cymevo.visitor.schoolbus.SchBusMovSyncCheck;
import com.cymevo.visitor.watertanker.activities.TankerTripSyncCheck;

public class PassSyncServiceManager extends BroadcastReceiver {

    int recordsToSync = 0;
    Context ctx;

    ACVisitorDataSource visitorDbHelper;

    private static final String TAG = "PassSyncServiceManager";


    @Override
    public void onReceive(Context context, Intent intent) {

        this.ctx = context;
        Bundle extras = intent.getExtras();
        Log.d(TAG, "Network connectivity changed");
        // A broadcast without extras or network info, or one reporting a state other than
        // CONNECTED, triggers nothing.
        if (extras != null) {
            NetworkInfo ni = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() ==NetworkInfo.State.CONNECTED) {
                // On Lollipop and later this receiver starts no sync, even when connected.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    PassSyncCheck passSyncCheck = new PassSyncCheck(ctx);
                    passSyncCheck.startPassSyncService();
                    StaffAttdSyncCheck staffAttdSyncCheck = new StaffAttdSyncCheck(ctx);
                    staffAttdSyncCheck.startSyncService();
                    TankerTripSyncCheck tankerTripSyncCheck = new TankerTripSyncCheck(ctx);
                    tankerTripSyncCheck.startTankerTripSyncService();
                    SchBusMovSyncCheck schBusMovSyncCheck = new SchBusMovSyncCheck(ctx);
                    schBusMovSyncCheck.startSyncService();
                    PatrolSwipesSyncCheck patrolSwipesSyncCheck = new PatrolSwipesSyncCheck(ctx);
                    patrolSwipesSyncCheck.startSyncService();
                    PatrolRouteLogsSyncCheck patrolRouteLogsSyncCheck = new PatrolRouteLogsSyncCheck(ctx);
                    patrolRouteLogsSyncCheck.startSyncService();
                }
            }
        }

    }
}
