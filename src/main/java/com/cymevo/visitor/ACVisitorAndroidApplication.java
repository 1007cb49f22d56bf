/*
 * Sets up process-wide state when the app process starts. onCreate stores the application context
 * statically, cancels an old alarm for DataSyncService and schedules periodic sync through
 * WorkManager instead. It then installs a Picasso singleton, prepares a Bluetooth printer handle
 * from a saved MAC address, resets visitor passes left in progress and applies the saved language.
 * Finally it creates the notification channel and watches connectivity so each reconnect starts
 * the upload sync checks. The class also owns the printer connection through createConn, closeConn
 * and getComm, and lazily creates the shared FirebaseAnalytics instance.
 */
package com.cymevo.visitor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.multidex.MultiDex;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.PassSyncCheck;
import com.cymevo.visitor.core.StaffAttdSyncCheck;
import com.cymevo.visitor.customviews.ConnectionLiveData;
import com.cymevo.visitor.customviews.ConnectionModel;
import com.cymevo.visitor.entry.VisitorHostDB;
import com.cymevo.visitor.entry.VisitorHostStatusChange;
import com.cymevo.visitor.guardpatrol.PatrolRouteLogsSyncCheck;
import com.cymevo.visitor.guardpatrol.PatrolSwipesSyncCheck;
import com.cymevo.visitor.models.ImageDecoderRequestHandler;
import com.cymevo.visitor.schoolbus.SchBusMovSyncCheck;
import com.cymevo.visitor.watertanker.activities.TankerTripSyncCheck;
import com.evolute.bluetooth.BluetoothComm;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ACVisitorAndroidApplication extends Application {
    /**
     * The handle built in onCreate is never marked connected, so the first createConn call
     * replaces it. Only createConn sets mBTconnected to true.
     */
    public BluetoothComm mBTcomm = null;
    /**
     * Null until onCreate runs, so getContext and getFirebaseInstance give nothing useful before
     * then.
     */
    protected static Context appContext = null;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static Context getContext() {
        return ACVisitorAndroidApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean alarmUp = false;
        // Must be assigned first, because every later step in onCreate passes appContext.
        ACVisitorAndroidApplication.appContext = getApplicationContext();

        Intent intent = new Intent(appContext, DataSyncService.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent. A non-null result
        // therefore means one with this Intent and request code 0 already exists from an earlier
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        alarmUp = (pendingIntent != null);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmUp)
        {
            Log.d(getClass().getSimpleName(), "Alarm is already active");
            // Both the alarm and the PendingIntent are cancelled, so DataSyncService stops firing
            // from the alarm, and periodic sync runs only through the worker below.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        WorkManager mWorkManager;

        PeriodicWorkRequest periodicWork = null;
        // Runs AutoSyncWorker every 15 minutes, which is WorkManager's minimum period. The
        // 5-minute flex window lets each run happen in the last 5 minutes of its period, and the
        // first run waits 5 minutes.
        periodicWork = new PeriodicWorkRequest.Builder(AutoSyncWorker.class, 15, TimeUnit.MINUTES,5, TimeUnit.MINUTES).setInitialDelay(5, TimeUnit.MINUTES).build();
        mWorkManager = WorkManager.getInstance(appContext);
        // KEEP leaves an already enqueued "DataSync" job untouched, so restarting the app does not
        // reset its timing.
        mWorkManager.enqueueUniquePeriodicWork("DataSync", ExistingPeriodicWorkPolicy.KEEP,periodicWork);


        try {
            Picasso.Builder builder = new Picasso.Builder(appContext);
            builder.addRequestHandler(new ImageDecoderRequestHandler(appContext));
            Picasso.setSingletonInstance(builder.build());
        } catch (IllegalStateException e) {
            Log.d(getClass().getSimpleName(),e.getMessage(),e);
        }



        SharedPreferences shared_data = getSharedPreferences("Login", 0);
        String printer_macid = shared_data.getString("printer_device_mac_id", null);
        // Only creates the handle object from the saved MAC address. No connection is attempted
        // here.
        if (printer_macid != null) {
            //Establish Printer Connection
            mBTcomm = new BluetoothComm(printer_macid);
        }

        SharedPreferences.Editor editor = shared_data.edit();

        // Rewrites the base URL into the "Login" preferences on every launch. commit writes
        // synchronously.
        editor.putString("propcare_marker_url", new ACHelper().getBaseurl());
        editor.commit();

        // Runs on the main thread during startup, before the language and connectivity setup
        // below.
        resetAbandonVisitorHosts(appContext);

        // Defaults to "english". A stored value not matched below leaves the locale as it is.
        String language = shared_data.getString("language", "english");
        if (language.equals("marathi"))
        {
            ACHelper.setLocale("mr", appContext, false);
        }else if (language.equals("english"))
        {
            ACHelper.setLocale("en", appContext, false);
        }else if (language.equals("hindi"))
        {
            ACHelper.setLocale("hi", appContext, false);
        }else if (language.equals("tamil"))
        {
            ACHelper.setLocale("ta", appContext, false);
        }else if (language.equals("bengali"))
        {
            ACHelper.setLocale("bn", appContext, false);
        }
        else if (language.equals("oriya"))
        {
            ACHelper.setLocale("or", appContext, false);
        }
        else if (language.equals("telugu"))
        {
            ACHelper.setLocale("te", appContext, false);
        }
        else if (language.equals("gujarati"))
        {
            ACHelper.setLocale("gu", appContext, false);
        }



        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        createNotificationChannel();

        //Detect Connection Start
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             // Asks for cellular or Wi-Fi transport. It is kept in a static field for
             // getNetworkRequest and is not handed to ConnectionLiveData here.
             networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            // create a LiveData Object
            ConnectionLiveData connectionLiveData = new ConnectionLiveData(getApplicationContext());
            // observeForever has no lifecycle owner, so this observer lives as long as the
            // process. Each connected event creates and starts new sync checks for passes, staff
            // attendance, tanker trips, school bus movement, patrol swipes and patrol route logs.
            connectionLiveData.observeForever(new Observer<ConnectionModel>() {
                @Override
                public void onChanged(@Nullable ConnectionModel connection) {
                    if(connection.getIsConnected())
                    {
                        //Start Sending Passes
                        PassSyncCheck passSyncCheck = new PassSyncCheck(appContext);
                        passSyncCheck.startPassSyncService();

                        //Start Sending Staff Atd
                        StaffAttdSyncCheck staffAtdSyncCheck = new StaffAttdSyncCheck(appContext);
                        staffAtdSyncCheck.startSyncService();

                        //Start Sending tanker trips
                        TankerTripSyncCheck tankerTripSyncCheck = new TankerTripSyncCheck(appContext);
                        tankerTripSyncCheck.startTankerTripSyncService();

                        //Start Sending school bus movement
                        SchBusMovSyncCheck schBusMovSyncCheck = new SchBusMovSyncCheck(appContext);
                        schBusMovSyncCheck.startSyncService();

                        //Patrol Swipes Sync
                        PatrolSwipesSyncCheck patrolSwipesSyncCheck = new PatrolSwipesSyncCheck(appContext);
                        patrolSwipesSyncCheck.startSyncService();

                        PatrolRouteLogsSyncCheck patrolRouteLogsSyncCheck = new PatrolRouteLogsSyncCheck(appContext);
                        patrolRouteLogsSyncCheck.startSyncService();
                    }
                    else
                    {
                        Log.d("Network State", "Connection turned OFF");
                    }

                }
            });
        }
        //Detect Connection End
    }

    static NetworkRequest networkRequest = null;
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * True only after a successful createConn, and reset by closeConn.
     */
    private boolean mBTconnected = false;

    /**
     * An instance that has connected counts as connected and is returned as success without
     * connecting again. A failed connect leaves mBTcomm null, so the next call retries.
     */
    public boolean createConn(String macid) {
        Log.e("Connect", "Create Connection");
        if (mBTcomm == null || !mBTconnected) {
            // Any earlier handle is replaced here, including the unconnected one built in
            // onCreate.
            mBTcomm = new BluetoothComm(macid);
            if (mBTcomm.createConn()) {
                mBTconnected = true;
                return true;
            } else {
                mBTcomm = null;
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns null until onCreate has built the request.
     */
    public static synchronized NetworkRequest getNetworkRequest()
    {
        return networkRequest;
    }

    /**
     * Clears both the handle and the flag, so the next createConn opens a new connection. It does
     * nothing when there is no handle.
     */
    public void closeConn() {
        if (mBTcomm != null) {
            mBTcomm.closeConn();
            mBTcomm = null;
            mBTconnected = false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any startup code uses them.
        MultiDex.install(this);
    }

    public BluetoothComm getComm() {
        return mBTcomm;
    }

    /**
     * Serves as the id when the channel is created, so notifications posted to this channel must
     * use the same value.
     */
    public static final String CHANNEL_ID = "Gatekeeper Notifications";

    public static final int WifiData = 1;
    public static final int MobileData = 2;
    /**
     * Every pass still in process at startup gets each host whose status in column 6 is
     * "initiated" marked "no response". The pass's manual flag is set to 2, pass and host rows are
     * logged to Crashlytics, and VisitorHostStatusChange runs with the collected hosts.
     */
    public  void resetAbandonVisitorHosts(Context context) {
        ACVisitorDataSource mDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        Cursor passes = mDataSource.getVisitorsInProcess();
        if(passes!=null && passes.getCount()> 0) {
            // The loop starts from the cursor's current position and never calls moveToFirst on
            // passes.
            while (!passes.isAfterLast()) {
                String global_pass_id = passes.getString(passes.getColumnIndex("guid"));
                // Column 0 gives the local pass id, or null when that column is null.
                String pass_id = passes.isNull(0) ? null : passes.getString(0);
                ArrayList<VisitorHostDB> visitorhosts = new ArrayList<>();
                Cursor phoneNumbers = mDataSource.getVisitorHostDetailsByGuid(global_pass_id);
                String phoneNumberData = "";
                if(phoneNumbers!=null && phoneNumbers.getCount()> 0) {
                    phoneNumbers.moveToFirst();
                    while (!phoneNumbers.isAfterLast()) {
                        // isNull is checked first, so getString is never read from a null status.
                        // The match is exact and case-sensitive.
                        if (!phoneNumbers.isNull(6) && phoneNumbers.getString(6).equals("initiated")) {
                            VisitorHostDB visitorHostDB = new VisitorHostDB();
                            visitorHostDB.setHost_id(phoneNumbers.getString(0));
                            visitorHostDB.setPn_approval_status("no response");
                            visitorhosts.add(visitorHostDB);
                            mDataSource.updatePassManualFlag(global_pass_id, 2);
                            // Becomes non-empty only after at least one initiated host, which is
                            // what triggers the Crashlytics report below.
                            phoneNumberData  = ACHelper.convertResultSetToStr(phoneNumbers);
                        }
                        phoneNumbers.moveToNext();
                    }
                    if(phoneNumberData.length()>0) {
                        String passData = ACHelper.convertResultSetToStr(passes);
                        FirebaseCrashlytics.getInstance().log("pass data:" + passData);
                        FirebaseCrashlytics.getInstance().log("Host Data :" + phoneNumberData);
                        // Records a non-fatal error so the pass and host log lines above are
                        // uploaded with it.
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("In progress issue data(Application kill resolve) : Please Check log data"));
                    }
                }
                phoneNumbers.close();
                // Executed for every in-process pass, even when no host was initiated and the list
                // is empty.
                VisitorHostStatusChange visitorHostStatusChange = new VisitorHostStatusChange(context, pass_id, global_pass_id, visitorhosts);
                visitorHostStatusChange.execute();
                passes.moveToNext();
            }
        }
        if (passes != null) {
            passes.close();
        }
    }

    /**
     * Created lazily, and only once appContext is set, so a call made before onCreate returns
     * null. The listeners are added on the first creation only, logging a failure or the app
     * instance id.
     */
    public static synchronized FirebaseAnalytics getFirebaseInstance()
    {
        if(mFirebaseAnalytics==null && appContext!=null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            mFirebaseAnalytics.getAppInstanceId().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                }
            });
            mFirebaseAnalytics.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    Log.v("success",s);
                }
            });
        }
        return mFirebaseAnalytics;
    }

    /**
     * Called on every launch. Creating a channel whose id already exists is allowed and keeps the
     * settings the user has changed.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appContext.getString(R.string.gk_notifications_label);
            String description = appContext.getString(R.string.gk_notification_channnel_label);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
