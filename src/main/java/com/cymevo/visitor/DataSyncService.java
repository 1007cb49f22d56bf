/*
 * Runs background data synchronization, handling each start intent on the IntentService worker
 * thread. A login intent starts a fixed sequence of Sync classes. Otherwise, each data category
 * whose last sync is older than its configured interval is requested from the server from its
 * stored timestamp on, parsed into local data sources, and given a new sync state row. Hosts whose
 * manual approval went unanswered are then marked rejected, and on low storage one old unprotected
 * image is deleted. A manual sync shows a progress notification that onDestroy replaces with the
 * outcome.
 */
package com.cymevo.visitor;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.auth.InvalidLoginCredentials;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.core.ExpectedVisitor;
import com.cymevo.visitor.core.VisitorPass;
import com.cymevo.visitor.db.ACSchoolBusDBHelper;
import com.cymevo.visitor.entry.VisitorHostDB;
import com.cymevo.visitor.entry.VisitorHostStatusChangeComp;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.models.VisitorHost;
import com.cymevo.visitor.models.VisitorOrg;
import com.cymevo.visitor.schoolbus.ACSchoolBusDataSource;
import com.cymevo.visitor.schoolbus.SchoolBusListModel;
import com.cymevo.visitor.sync.SyncExpectedVisitorsTask;
import com.cymevo.visitor.sync.SyncMaintenanceStaffTask;
import com.cymevo.visitor.sync.SyncMembersTask;
import com.cymevo.visitor.sync.SyncPassesTask;
import com.cymevo.visitor.sync.SyncRUMembersTask;
import com.cymevo.visitor.sync.SyncSchoolBusTask;
import com.cymevo.visitor.sync.SyncServiceStaffRUTask;
import com.cymevo.visitor.sync.SyncServiceStaffTask;
import com.cymevo.visitor.sync.SyncVehiclesTask;
import com.cymevo.visitor.sync.SyncVisitorOrgs;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it queues start intents, handles them one at a time on a single worker
 * thread, and stops itself when the queue is empty. The fields below therefore carry state from
 * one queued intent to the next and into onDestroy.
 */
public class DataSyncService extends IntentService {

    /**
     * Names the worker thread through the constructor and tags every log line.
     */
    private static final String TAG = "SynchronizingData";
    /**
     * One fixed id lets the progress notification from onHandleIntent and the result notification
     * from onDestroy replace each other instead of stacking.
     */
    private static final int MY_NOTIFICATION_ID = 2;
    /**
     * Application context captured in onCreate; every data source, connection and resource lookup
     * below goes through it.
     */
    Context context;
    /**
     * Holds only the most recent server reply; each category request overwrites it, including the
     * single retry after HTTP 401.
     */
    AppResponseBean response;
    /**
     * Per-category sync state store. When getLatestSyncTime returns null, the category has never
     * synced: the request then carries no timestamp parameter, and the parse method calls
     * insertSyncState instead of updateSyncState.
     */
    ACSyncStateDataSource sync_dbhelper;
    /**
     * Kept as fields rather than locals. When an intent or its extras are null, the flags keep the
     * values from the previously handled intent (false on a fresh instance), and onDestroy reads
     * is_manual_sync after the queue drains.
     */
    Boolean is_login = false, is_manual_sync = false;
    /**
     * Outcome text for the result notification, set to the completion string or an error message
     * at the end of each onHandleIntent; empty until the first intent finishes.
     */
    String expMsg = "";
    /**
     * Loaded in onCreate. The first is compared with seconds since the last pass sync, the second
     * with minutes since a host's manual approval timestamp; they default to 300 and 10 when the
     * preferences lack them.
     */
    int auto_sync_time_intval_for_vis, gk_auto_reject_manual_pass_time_limit;

    private NotificationManager mNotifyManager;
    /**
     * Created once in onCreate and reused, so onDestroy only changes the text and progress on the
     * same builder before posting it again.
     */
    NotificationCompat.Builder mBuilder;

    public DataSyncService() {
        super(TAG);
    }

    /**
     * Runs once per service instance before any intent is handled, so the preference values and
     * notification setup below hold for every intent queued while the instance lives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();

        // Fetched once and shared by every parse method and by the interval checks in
        // onHandleIntent.
        sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);

        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Below API level N the builder is created without a channel id and shows the app icon.
        // From N on it gets a fixed channel id, an accent color and a white notification icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.app_icon);
        } else {
            mBuilder = new NotificationCompat.Builder(context, "Gatekeeper Notifications");
            mBuilder.setColor(ContextCompat.getColor(context, R.color.material_light_blue));
            mBuilder.setSmallIcon(R.drawable.gk_notification_white);
        }
        // Indeterminate progress (max 0, progress 0, indeterminate true) while syncing. onDestroy
        // later sets indeterminate to false, which removes the bar, and swaps in the outcome text.
        mBuilder.setContentTitle(context.getString(R.string.data_sync_label))
                .setContentText(context.getString(R.string.sync_in_progress_label)).setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true).setProgress(0, 0, true);

        // Read from the private Login preferences only here, so a change to either value takes
        // effect when the service is next created.
        SharedPreferences prefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        auto_sync_time_intval_for_vis = prefs.getInt("auto_sync_time_intval_for_vis", 300);
        gk_auto_reject_manual_pass_time_limit = prefs.getInt("gk_auto_reject_manual_pass_time_limit", 10);
    }

    /**
     * Handles one sync request along one of two paths chosen by is_login. Any checked exception
     * listed in the catches below stops the rest of the request, and the storage cleanup at the
     * end runs whatever the outcome.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // getBoolean yields false for a missing key, but with no intent or no extras neither flag
        // is touched and the previous values stand.
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        if (extras != null) {
            is_login = extras.getBoolean("is_login");
            is_manual_sync = extras.getBoolean("is_manual_sync");
        }

        // Only a manual sync shows progress; automatic runs post nothing here or in onDestroy.
        if (is_manual_sync) {
            mNotifyManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
        }

        // Every interval key read below must be present in this asset file and hold an integer,
        // because each value goes straight into Integer.parseInt.
        AssetsPropertyReader assetsPropertyReader = new AssetsPropertyReader(context);
        Properties p = assetsPropertyReader.getProperties("DataSyncConfig.properties");

        // Every stored sync or approval timestamp is parsed with this pattern. A value in any
        // other form raises ParseException, which ends the request with the system error message.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Captured once so every category measures its age against the same instant, however long
        // the earlier requests take.
        Date currentDate = new Date();

        try {
            // Created on both paths but consulted only on the non-login path, for
            // hasCachedCredentials.
            ACVisitorLogin login = new ACVisitorLogin(context);
            // Login path: starts each Sync class through execute() in this fixed order, with no
            // interval or cached-credential checks.
            if (is_login) {

                ///////////////////////// Sync Vis Orgs //////////////////////////////

                new SyncVisitorOrgs(context).execute();

                ////////////////////////////// Sync Expected Visitors /////////////////////////////

                new SyncExpectedVisitorsTask(context).execute();


                /////////////////////////// Sync Passes ///////////////////////////////////////

                new SyncPassesTask(context).execute();


                ////////////////////// Sync Service Staff ///////////////////////////////////

                new SyncServiceStaffTask(context).execute();
                // The RU variant follows its base task, as the member pair does further down.
                new SyncServiceStaffRUTask(context).execute();


                //////////////////////////// Sync Maintenance Staff  ////////////////////////////////////

                new SyncMaintenanceStaffTask(context).execute();


                //////////////////////////// Sync Members ///////////////////////////////////////////////

                new SyncMembersTask(context).execute();
                new SyncRUMembersTask(context).execute();


                /////////////////////////// Sync School Bus ///////////////////////////////////

                if (this.getPackageName() != null && this.getPackageName().equals("com.cymevo.visitor")) {
                    // School bus data is synced only when the running package name equals this
                    // one. The non-login path applies the same check, so any other package skips
                    // school buses entirely.
                    SQLiteDatabase db = ACSchoolBusDBHelper.getInstance(context).getDB();
                    // The school bus task's execute() call is wrapped in a transaction on the
                    // database from ACSchoolBusDBHelper, marked successful before endTransaction.
                    db.beginTransaction();
                    new SyncSchoolBusTask(context).execute();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }

                //////////////////////////// Sync Vehicle //////////////////////////////////////////////////

                new SyncVehiclesTask(context).execute();


            } else {
                // Non-login path: runs only for a manual sync or when cached credentials exist.
                // Otherwise nothing is fetched and the request still ends with the completion
                // message.
                if (is_manual_sync || login.hasCachedCredentials()) {
                    ACHelper ac_helper = new ACHelper();
                    // Invalid cached credentials end this path with InvalidLoginCredentials, whose
                    // message becomes the notification text.
                    if (ac_helper.areCachedCredValid(context)) {

                        // Used only by the pass section, in seconds; it stays 0 when no pass has
                        // ever synced.
                        long diffInSeconds = 0;

                        ///////////////////////////// Sync Vehicle //////////////////////////////////////////////////

                        String veh_timestamp = sync_dbhelper.getLatestSyncTime("vehicle");

                        // Age in whole minutes, truncated: a last sync at 10:00:00 and now
                        // 10:14:59 gives 899000 ms / 60000 = 14. A category that never synced
                        // keeps 0, so an automatic run fetches it only if its configured interval
                        // is 0 or less, while a manual sync always fetches it. The same pattern
                        // repeats for each category below.
                        long diffVehMinutes = 0;
                        if (veh_timestamp != null) {
                            Date vehSyncedAt = sdf.parse(veh_timestamp);
                            diffVehMinutes = (currentDate.getTime() - vehSyncedAt.getTime()) / (60 * 1000);
                        }

                        // Example: with an interval of 30, an age of 29 skips vehicles this run
                        // and an age of 30 fetches them.
                        if (is_manual_sync || diffVehMinutes >= Integer.parseInt(p.getProperty("vehicles_data_sync_time_interval"))) {

                            // The timestamp is read again just before the request; the value
                            // passed on to the parser decides whether its sync state row is
                            // inserted or updated.
                            veh_timestamp = sync_dbhelper.getLatestSyncTime("vehicle");
                            ServerConnection conn = new ServerConnection("m_get_vehicle_data_updates_url");
                            conn.setIs_service_call(true);
                            if (veh_timestamp != null) {
                                // On a first sync no timestamp parameter is sent.
                                conn.addParams("veh_timestamp", veh_timestamp);
                            }

                            // A 200 reply goes to the parser, and HTTP 401 gets exactly one retry
                            // on the same connection. Any other status, or a second failure,
                            // leaves the vehicle sync state untouched, so the next run asks again
                            // from the same timestamp.
                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parseVehicleData(response.getAppData(), veh_timestamp);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseVehicleData(response.getAppData(), veh_timestamp);
                                }
                            }
                        }


                        ////////////////////////// Sync Members ///////////////////////////////////////////

                        String mem_timestamp = sync_dbhelper.getLatestSyncTime("member");

                        // Members use their own interval key and the last_updated_on parameter
                        // name; the rest follows the vehicle section.
                        long diffMemMinutes = 0;
                        if (mem_timestamp != null) {
                            Date memSyncedAt = sdf.parse(mem_timestamp);
                            diffMemMinutes = (currentDate.getTime() - memSyncedAt.getTime()) / (60 * 1000);
                        }

                        if (is_manual_sync || diffMemMinutes >= Integer.parseInt(p.getProperty("members_data_sync_time_interval"))) {

                            mem_timestamp = sync_dbhelper.getLatestSyncTime("member");
                            ServerConnection conn = new ServerConnection("m_get_users_updates_url");
                            conn.setIs_service_call(true);
                            if (mem_timestamp != null) {
                                conn.addParams("last_updated_on", mem_timestamp);
                            }

                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                // parseMemberData can also throw ParseException when a stored or
                                // incoming last update time is malformed.
                                parseMemberData(response.getAppData(), mem_timestamp);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseMemberData(response.getAppData(), mem_timestamp);
                                }
                            }
                        }


                        ////////////////////////// Sync RU Members ///////////////////////////////////////////

                        String rumem_timestamp = sync_dbhelper.getLatestSyncTime("rumember");
                        // RU member state is tracked under its own category key, independent of
                        // the member category above.
                        long rudiffMemMinutes = 0;
                        if (rumem_timestamp != null) {
                            Date rumemSyncedAt = sdf.parse(rumem_timestamp);
                            rudiffMemMinutes = (currentDate.getTime() - rumemSyncedAt.getTime()) / (60 * 1000);
                        }

                        if (is_manual_sync || rudiffMemMinutes >= Integer.parseInt(p.getProperty("rumembers_data_sync_time_interval"))) {

                            rumem_timestamp = sync_dbhelper.getLatestSyncTime("rumember");
                            ServerConnection conn = new ServerConnection("m_get_ru_users_updates_url");
                            conn.setIs_service_call(true);
                            if (rumem_timestamp != null) {
                                conn.addParams("last_updated_on", rumem_timestamp);
                            }
                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parseRUMembersData(response.getAppData(), rumem_timestamp);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseRUMembersData(response.getAppData(), rumem_timestamp);
                                }
                            }
                        }



                        ////////////////////////////// Sync Maintenance Staff  ////////////////////////////////////

                        String staff_timestamp = sync_dbhelper.getLatestSyncTime("maintenance_staff");

                        // Maintenance staff age is measured in minutes against
                        // staff_data_sync_time_interval.
                        long diffStaffMinutes = 0;
                        if (staff_timestamp != null) {
                            Date staffSyncedAt = sdf.parse(staff_timestamp);
                            diffStaffMinutes = (currentDate.getTime() - staffSyncedAt.getTime()) / (60 * 1000);
                        }

                        if (is_manual_sync || diffStaffMinutes >= Integer.parseInt(p.getProperty("staff_data_sync_time_interval"))) {

                            staff_timestamp = sync_dbhelper.getLatestSyncTime("maintenance_staff");
                            ServerConnection conn = new ServerConnection("m_get_maintenance_staff_updates_url");
                            conn.setIs_service_call(true);
                            if (staff_timestamp != null) {
                                conn.addParams("last_updated_on", staff_timestamp);
                            }

                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parseStaffData(response.getAppData(), staff_timestamp);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseStaffData(response.getAppData(), staff_timestamp);
                                }
                            }
                        }


                        ////////////////////// Sync Passes ///////////////////////////////////

                        String pass_timestamp = sync_dbhelper.getLatestSyncTime("pass");

                        // Pass age is kept in seconds, unlike the other categories: a last pass
                        // sync at 10:00:00 and now 10:05:00 gives 300 s, which meets the default
                        // interval of 300.
                        if (pass_timestamp != null) {
                            Date passSyncedAt = sdf.parse(pass_timestamp);
                            diffInSeconds = (currentDate.getTime() - passSyncedAt.getTime()) / 1000;
                        }

                        // Automatic pass sync also needs an existing pass timestamp, so on this
                        // path passes are first fetched only by a manual sync, whatever the
                        // interval.
                        if (is_manual_sync || (diffInSeconds >= auto_sync_time_intval_for_vis && pass_timestamp != null)) {
                            // The request window runs from seven days ago up to today as
                            // yyyy-MM-dd dates: on the 10th of a month vstartdate is the 3rd, and
                            // Calendar.add carries across month and year boundaries.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                            Calendar cal = Calendar.getInstance();
                            final java.util.Date date = Calendar.getInstance().getTime();
                            cal.add(Calendar.DAY_OF_MONTH, -7);
                            Date d = cal.getTime();
                            String vstartdate = String.valueOf(formatter.format(d));

                            String venddate = String.valueOf(formatter.format(date));

                            ServerConnection conn = new ServerConnection("m_get_passes_url");
                            conn.setIs_service_call(true);
                            conn.addParams("vstartdate",vstartdate);
                            conn.addParams("venddate", venddate);
                            // The last_updated_on parameter is added on top of the date window
                            // when passes have synced before.
                            pass_timestamp = sync_dbhelper.getLatestSyncTime("pass");
                            if (pass_timestamp != null) {
                                conn.addParams("last_updated_on", pass_timestamp);
                            }

                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parsePassData(response.getAppData(), pass_timestamp);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parsePassData(response.getAppData(), pass_timestamp);
                                }
                            }
                        }


                        ////////////////// Service Staff Sync //////////////////////////////

                        String staff_timeStamp = sync_dbhelper.getLatestSyncTime("service_staff");

                        // Service staff and service staff RU each use their own interval key and
                        // sync state category.
                        long diffSSMinutes = 0;
                        if (staff_timeStamp != null) {
                            Date staffSyncedAt = sdf.parse(staff_timeStamp);
                            diffSSMinutes = (currentDate.getTime() - staffSyncedAt.getTime()) / (60 * 1000);
                        }

                        if (is_manual_sync || diffSSMinutes >= Integer.parseInt(p.getProperty("service_staff_data_sync_interval"))) {
                            ServerConnection conn = new ServerConnection("m_get_service_staff_url");
                            conn.setIs_service_call(true);

                            staff_timeStamp = sync_dbhelper.getLatestSyncTime("service_staff");
                            if (staff_timeStamp != null) {
                                conn.addParams("last_updated_on", staff_timeStamp);
                            }

                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parseServiceStaffData(response.getAppData(), staff_timeStamp);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseServiceStaffData(response.getAppData(), staff_timeStamp);
                                }
                            }
                        }


                        ////////////////// Service Staff RU Sync //////////////////////////////

                        String staff_ru_sync = sync_dbhelper.getLatestSyncTime("service_staff_ru");

                        long diffSSRUMinutes = 0;
                        if (staff_ru_sync != null) {
                            Date staffRUSyncedAt = sdf.parse(staff_ru_sync);
                            diffSSRUMinutes = (currentDate.getTime() - staffRUSyncedAt.getTime()) / (60 * 1000);
                        }

                        if (is_manual_sync || diffSSRUMinutes >= Integer.parseInt(p.getProperty("service_staff_ru_data_sync_interval"))) {
                            ServerConnection conn = new ServerConnection("m_get_service_staff_ru_url");
                            conn.setIs_service_call(true);
                            staff_ru_sync = sync_dbhelper.getLatestSyncTime("service_staff_ru");
                            if (staff_ru_sync != null) {
                                conn.addParams("last_updated_on", staff_ru_sync);
                            }
                            response = conn.getResponse(context);
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parseServiceStaffRUData(response.getAppData(), staff_ru_sync);
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseServiceStaffRUData(response.getAppData(), staff_ru_sync);
                                }
                            }
                        }


                        ////////////////// School Bus Sync //////////////////////////////

                        String school_bus_sync = sync_dbhelper.getLatestSyncTime("school_bus");

                        long diffSBMinutes = 0;
                        if (school_bus_sync != null) {
                            Date schoolBusSyncedAt = sdf.parse(school_bus_sync);
                            diffSBMinutes = (currentDate.getTime() - schoolBusSyncedAt.getTime()) / (60 * 1000);
                        }

                        // The interval is checked before the package name, so for another package
                        // a due school bus sync does nothing and its sync state never changes.
                        if ((is_manual_sync || diffSBMinutes >= Integer.parseInt(p.getProperty("school_bus_sync_interval")))) {
                            if (this.getPackageName() != null && this.getPackageName().equals("com.cymevo.visitor")) {
                                ServerConnection conn = new ServerConnection("m_get_all_school_bus_list");
                                conn.setIs_service_call(true);
                                school_bus_sync = sync_dbhelper.getLatestSyncTime("school_bus");

                                if (school_bus_sync != null) {
                                    conn.addParams("last_updated_on", school_bus_sync);
                                }
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseSchoolBusData(response.getAppData(), school_bus_sync);
                                } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    response = conn.getResponse(context);
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        parseSchoolBusData(response.getAppData(), school_bus_sync);
                                    }
                                }
                            }
                        }

                        ////////////////////////////////// Visitor Orgs Sync ///////////////////////////////////////////////

                        if (is_manual_sync) {
                            // Visitor organizations sync only on a manual request, with no
                            // interval and no sync state row; parseVisOrgData replaces the whole
                            // table each time.
                            ServerConnection conn_visOrg = new ServerConnection("m_get_visitor_orgs");
                            conn_visOrg.setIs_service_call(true);

                            response = conn_visOrg.getResponse(context);

                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                parseVisOrgData(response.getAppData());
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                response = conn_visOrg.getResponse(context);
                                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                    parseVisOrgData(response.getAppData());
                                }
                            }
                        }

                        //////////////// Check timeouts and reject passes ////////////////////////////
                        final ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
                        // Auto-reject step: each visitor still in process is checked host by host.
                        // Hosts that meet every rejection condition are collected and handed to
                        // VisitorHostStatusChangeComp together with the visitor's guid.
                        Cursor cur_visitor_in_process = visitorDataSource.getVisitorsInProcess();
                        if (cur_visitor_in_process != null && cur_visitor_in_process.getCount() > 0) {
                            while (!cur_visitor_in_process.isAfterLast()) {
                                String guid = cur_visitor_in_process.getString(cur_visitor_in_process.getColumnIndex("guid"));
                                // Column 0 of the in-process row, when not null, is passed on as
                                // last_host_status_timestamp.
                                String last_host_status_timestamp = null;
                                if (!cur_visitor_in_process.isNull(0)) {
                                    last_host_status_timestamp = cur_visitor_in_process.getString(0);
                                }
                                // A fresh list per visitor. It may stay empty, and
                                // updateVisitorHost is still called with it.
                                ArrayList<VisitorHostDB> visitorHostDBS = new ArrayList<>();
                                Cursor cur_visitor_host = visitorDataSource.getVisitorHostDetailsByGuid(guid);
                                if (cur_visitor_host != null && cur_visitor_host.getCount() > 0) {
                                    cur_visitor_host.moveToFirst();
                                    while (!cur_visitor_host.isAfterLast()) {
                                        String manual_approval_timestamp = null;
                                        // Stays 0 when the host has no manual approval timestamp
                                        // in column 13, so such a host qualifies only if the limit
                                        // is 0 or less.
                                        long old_enough_mins = 0;
                                        if (!cur_visitor_host.isNull(13)) {
                                            manual_approval_timestamp = cur_visitor_host.getString(13);
                                        }
                                        if (manual_approval_timestamp != null) {
                                            Date lastManualApprovalTime = sdf.parse(manual_approval_timestamp);
                                            // Example: with a limit of 10 and an approval
                                            // timestamp of 10:00:00, a current time of 10:12:30
                                            // gives 12 minutes and the host is rejected; at
                                            // 10:09:59 it gives 9 and the host is left alone.
                                            old_enough_mins = (currentDate.getTime() - lastManualApprovalTime.getTime()) / (60 * 1000);
                                        }

                                        // All four must hold: the age threshold, column 10 null,
                                        // column 19 equal to 0, and a column 6 value of exactly no
                                        // response or not initiated. Any other column 6 text,
                                        // including a different case, keeps the host.
                                        if (old_enough_mins >= gk_auto_reject_manual_pass_time_limit && cur_visitor_host.isNull(10) &&
                                                cur_visitor_host.getInt(19) == 0 && !cur_visitor_host.isNull(6) &&
                                                (cur_visitor_host.getString(6).equals("no response") || cur_visitor_host.getString(6).equals("not initiated"))) {
                                            VisitorHostDB visitorHostDB = new VisitorHostDB();
                                            // The rejection record carries the host id from column
                                            // 0, a rejected status with approver Security, manual
                                            // status no response and the current time. It also
                                            // carries the RU id from column 3 or, only when that
                                            // is null, the staff id from column 4.
                                            if (!cur_visitor_host.isNull(0)) {
                                                visitorHostDB.setHost_id(cur_visitor_host.getString(0));
                                            }
                                            visitorHostDB.setHost_status("rejected");
                                            visitorHostDB.setManual_approval_status("no response");
                                            visitorHostDB.setManual_approval_timestamp(sdf.format(new Date()));
                                            visitorHostDB.setHost_approver("Security");
                                            if (!cur_visitor_host.isNull(3)) {
                                                visitorHostDB.setRu_id(cur_visitor_host.getString(3));
                                            }else if (!cur_visitor_host.isNull(4)) {
                                                visitorHostDB.setStaff_id(cur_visitor_host.getString(4));
                                            }

                                            visitorHostDBS.add(visitorHostDB);
                                        }

                                        cur_visitor_host.moveToNext();
                                    }
                                }
                                cur_visitor_host.close();
                                // Called once per in-process visitor, after all its host rows have
                                // been examined.
                                new VisitorHostStatusChangeComp(context, last_host_status_timestamp, guid, visitorHostDBS).updateVisitorHost();
                                cur_visitor_in_process.moveToNext();
                            }
                        }
                        cur_visitor_in_process.close();
                    } else {
                        throw new InvalidLoginCredentials("Synchronization failed due to invalid login credentials");
                    }
                }
            }
            // Reached only when every step above finished without one of the caught exceptions.
            expMsg = context.getString(R.string.sync_completed_label);
        } catch (NotAuthorizedException e) {
            Log.d(TAG, e.getMessage(), e);
            expMsg = new ACHelper().getNotAuthorizedMsg(e, context);
        } catch (ServerSystemException e) {
            Log.d(TAG, e.getMessage(), e);
            expMsg = context.getString(R.string.systemErrorMessage);
        } catch (NoNetworkConnException e) {
            Log.d(TAG, e.getMessage(), e);
            expMsg = context.getString(R.string.noNetworkConnection);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
            expMsg = context.getString(R.string.systemErrorMessage);
        } catch (ParseException e) {
            // Raised by malformed timestamps, either in sync state rows or in member and service
            // staff update times.
            Log.d(TAG, e.getMessage(), e);
            expMsg = context.getString(R.string.systemErrorMessage);
        }catch(InvalidLoginCredentials e){
            Log.d(TAG, e.getMessage(), e);
            // The message built where the exception was thrown is shown as is.
            expMsg = e.getMessage();
        }

        ///////////////////// remove images from SD card if memory not available///////////
        if (new ACCheckSDCard(context).isCardPresent() && checkAvailableDiskSpace()) {
            delOldestFileInResizeFolder();
        }
    }

    /**
     * Applies a vehicle delta: each veh_dir entry is inserted or updated by veh_id, then each
     * veh_del entry is deleted, so an id listed in both arrays ends up deleted. veh_dir, veh_del
     * and sync_time are all required. A missing one throws JSONException before any sync state is
     * written, so the same delta is requested again on the next run.
     */
    private synchronized void parseVehicleData(String jsonData, String vehicle_timestamp) throws JSONException {

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Local completion time, formatted like the timestamps the interval checks parse, stored
        // together with the server's sync_time.
        String synced_at = sdf.format(new Date());

        ACVehiclesDataSource vehiclesDataSource = ACVehiclesDataSource.getInstanceDataSource(context);
        JSONObject sync_vehicle_data = new JSONObject(jsonData);
        JSONArray veh_dir = sync_vehicle_data.getJSONArray("veh_dir");
        JSONArray veh_del = sync_vehicle_data.getJSONArray("veh_del");
        String app_sync_time = sync_vehicle_data.getString("sync_time");

        for (int i = 0; i < veh_dir.length(); i++) {
            JSONObject vehicle = veh_dir.getJSONObject(i);
            // Every vehicle field is read with getString, so a missing field stops the delta
            // partway, with earlier rows already applied.
            if (vehiclesDataSource.checkVehicle(vehicle.getString("veh_id"))) {
                vehiclesDataSource.updateVehicle(vehicle.getString("veh_id"), vehicle.getString("veh_num"),
                        vehicle.getString("veh_model"), vehicle.getString("veh_brand"),
                        vehicle.getString("veh_stick_num"), vehicle.getString("ru_id"),
                        vehicle.getString("veh_park_lot_num"));
            } else {
                vehiclesDataSource.insertVehicle(vehicle.getString("veh_id"), vehicle.getString("veh_num"),
                        vehicle.getString("veh_model"), vehicle.getString("veh_brand"),
                        vehicle.getString("veh_stick_num"), vehicle.getString("ru_id"),
                        vehicle.getString("veh_park_lot_num"));
            }
        }

        for (int j = 0; j < veh_del.length(); j++) {
            JSONObject vehicle = veh_del.getJSONObject(j);
            vehiclesDataSource.deleteVehicle(vehicle.getString("veh_id"));
        }

        // The caller's timestamp, not a fresh lookup, decides whether the vehicle state row is
        // inserted or updated.
        if (vehicle_timestamp != null) {
            sync_dbhelper.updateSyncState("vehicle", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("vehicle", synced_at, app_sync_time);
        }
    }

    /**
     * Merges member records. An unknown user_id is inserted. A known one is updated when its
     * incoming last_up_on is later than the stored one, or on a first sync (null timestamp)
     * regardless of time. The four contact numbers may be JSON null and are stored as empty
     * strings; the other fields are required.
     */
    private synchronized void parseMemberData(String jsonData, String last_sync_timestamp) throws JSONException, ParseException {

        ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(context);
        JSONObject sync_mem_data = new JSONObject(jsonData);
        JSONArray member_data = sync_mem_data.getJSONArray("mem_dir");
        String app_sync_time = sync_mem_data.getString("sync_time");

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        for (int i = 0; i < member_data.length(); i++) {
            JSONObject member = member_data.getJSONObject(i);

            // Looked up per member; the cursor's count chooses between insert and update.
            Cursor cur_member = memberDataSource.getmember(member.getString("user_id"));

            // First sync with no stored row: insert. The final else also inserts, for an
            // incremental sync that brings an unknown user_id.
            if (last_sync_timestamp == null && cur_member != null && cur_member.getCount() == 0) {
                memberDataSource.insertMember(member.getString("user_id"), member.getString("full_name"),
                        member.getString("prof_img"), member.getString("last_up_on"),
                        (member.isNull("mob_num") ? "" : member.getString("mob_num")), (member.isNull("alt_cont_num") ? "" : member.getString("alt_cont_num")),
                        (member.isNull("alt_cont_num_one") ? "" : member.getString("alt_cont_num_one")),
                        (member.isNull("alt_cont_num_two") ? "" : member.getString("alt_cont_num_two")),
                        member.getString("prof_img_full_path"), member.getString("pin_number"));
            } else if (cur_member != null && cur_member.getCount() > 0) {
                // Column 3 of the stored row holds the member's last update time. Example: stored
                // 10:00:00 and incoming 10:00:01 updates the row; during an incremental sync,
                // equal times leave it as it is.
                Date memLastUpdatedOn = sdf.parse(cur_member.getString(3));
                Date new_memLastUpdatedOn = sdf.parse(member.getString("last_up_on"));
                if (new_memLastUpdatedOn.after(memLastUpdatedOn) || last_sync_timestamp == null) {
                    memberDataSource.updateMemberInfo(member.getString("user_id"), member.getString("full_name"),
                            member.getString("prof_img"), member.getString("last_up_on"),
                            (member.isNull("mob_num") ? "" : member.getString("mob_num")), (member.isNull("alt_cont_num") ? "" : member.getString("alt_cont_num")),
                            (member.isNull("alt_cont_num_one") ? "" : member.getString("alt_cont_num_one")), (member.isNull("alt_cont_num_two") ? "" : member.getString("alt_cont_num_two")),
                            member.getString("prof_img_full_path"), member.getString("pin_number"));
                }
            }else{
                memberDataSource.insertMember(member.getString("user_id"), member.getString("full_name"),
                        member.getString("prof_img"), member.getString("last_up_on"),
                        (member.isNull("mob_num") ? "" : member.getString("mob_num")), (member.isNull("alt_cont_num") ? "" : member.getString("alt_cont_num")),
                        (member.isNull("alt_cont_num_one") ? "" : member.getString("alt_cont_num_one")),
                        (member.isNull("alt_cont_num_two") ? "" : member.getString("alt_cont_num_two")),
                        member.getString("prof_img_full_path"), member.getString("pin_number"));
            }
            cur_member.close();
        }

        if (last_sync_timestamp != null) {
            sync_dbhelper.updateSyncState("member", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("member", synced_at, app_sync_time);
        }

        if (!isImgDataSyncServiceRunning()) { // download images here unless the image service is doing it
            // Bulk mode: walks every member row and fetches any image whose enc_ file is absent.
            updateMemberImage(null, null, 1);
        }
    }

    /**
     * Works in two modes. With a profile_image name, it checks for enc_<name> in the storage
     * folder, downloads through getImageBitmap only when the file is absent, and returns whether
     * the file exists afterwards; is_member is then ignored. With a null name, it walks the whole
     * table chosen by is_member (1 members, 2 service staff, 3 maintenance staff, 4 school buses),
     * fetches each missing image, and returns false.
     */
    private boolean updateMemberImage(String profile_image, String profile_image_full_path, int is_member) {
        // App-specific external Pictures folder plus a subfolder named by a string resource; the
        // download helpers write to the same folder.
        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
        if (!storageDir.exists()) {
            //create directory if it is not present
            if (!storageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                // Without the folder nothing can be written, so both modes return false without
                // downloading.
                return false;
            }
        }

        boolean profile_image_exists = false;
        if (profile_image != null) {
            // The enc_ prefix must match the name getImageBitmap writes, or every call would
            // download the image again.
            String file_name_param = "enc_" + profile_image;
            String file_path = storageDir.getPath() + File.separator + file_name_param;
            File file = new File(file_path);
            if (!file.exists()) {
                profile_image_exists = getImageBitmap(profile_image, profile_image_full_path);
            } else {
                profile_image_exists = true;
            }
        } else {
            if (is_member == 1) {
                ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(context);
                Cursor cur_member = memberDataSource.getmembers();
                if (cur_member != null && cur_member.getCount() > 0) {
                    while (!cur_member.isAfterLast()) {
                        // Member rows keep the image name in column 2 and its URL in column 8;
                        // service staff use columns 9 and 8, maintenance staff columns 6 and 7.
                        String profile_img_param = cur_member.getString(2);
                        String file_name_param = "enc_" + profile_img_param;
                        String file_path = storageDir.getPath() + File.separator + file_name_param;
                        File file = new File(file_path);
                        if (!file.exists()) {
                            getImageBitmap(cur_member.getString(2), cur_member.getString(8));
                        }
                        cur_member.moveToNext();
                    }
                }
                if (cur_member != null) {
                    cur_member.close();
                }
            } else if (is_member == 2) {
                ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(context);
                Cursor serviceStaffMem = serviceStaffDataSource.getServiceStaffMembers();
                if (serviceStaffMem != null && serviceStaffMem.getCount() > 0) {
                    while (!serviceStaffMem.isAfterLast()) {
                        String profile_img_param = serviceStaffMem.getString(9);
                        String file_name_param = "enc_" + profile_img_param;
                        String file_path = storageDir.getPath() + File.separator + file_name_param;
                        File file = new File(file_path);
                        if (!file.exists()) {
                            getImageBitmap(serviceStaffMem.getString(9), serviceStaffMem.getString(8));
                        }
                        serviceStaffMem.moveToNext();
                    }
                }
                if (serviceStaffMem != null) {
                    serviceStaffMem.close();
                }
            } else if (is_member == 3) {
                //sync staff members image
                ACStaffDataSource maintenanceStaffDataSource = ACStaffDataSource.getInstanceDataSource(context);
                Cursor maintenanceStaffMem = maintenanceStaffDataSource.getMaintStaffMembers();
                if (maintenanceStaffMem != null && maintenanceStaffMem.getCount() > 0) {
                    while (!maintenanceStaffMem.isAfterLast()) {
                        String profile_img_param = maintenanceStaffMem.getString(6);
                        String file_name_param = "enc_" + profile_img_param;
                        String file_path = storageDir.getPath() + File.separator + file_name_param;
                        File file = new File(file_path);
                        if (!file.exists()) {
                            getImageBitmap(maintenanceStaffMem.getString(6), maintenanceStaffMem.getString(7));
                        }
                        maintenanceStaffMem.moveToNext();
                    }
                }
                if (maintenanceStaffMem != null) {
                    maintenanceStaffMem.close();
                }
            } else if (is_member == 4) {
                //sync school bus image
                ACSchoolBusDataSource schoolBusDataSource = ACSchoolBusDataSource.getInstanceDataSource(context);
                Cursor schoolBusCur = schoolBusDataSource.getSchoolBuses();
                if (schoolBusCur != null && schoolBusCur.getCount() > 0) {
                    while (!schoolBusCur.isAfterLast()) {
                        // School buses pass only the URL from column 5. getSchoolbusImage derives
                        // the file name itself and skips buses whose unencrypted image already
                        // exists.
                        getSchoolbusImage(null, schoolBusCur.getString(5));
                        schoolBusCur.moveToNext();
                    }
                }
                schoolBusCur.close();
            }
        }
        return profile_image_exists;
    }

    /**
     * Downloads one profile image, re-encodes it as PNG, encrypts it and writes it as
     * enc_<profile_image> in the storage folder. Returns true only after the file is written. A
     * non-200 reply, undecodable data, a cipher setup failure or an I/O error leaves it false,
     * with the exception logged.
     */
    private Boolean getImageBitmap(String profile_image, String profile_image_full_path) {

        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
        Boolean saved = false;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            String file_path = storageDir.getPath();
            String file_name_param = file_path + File.separator + profile_image;
            // profile_image_full_path must be an absolute URL; a malformed one raises
            // MalformedURLException, which is an IOException, and yields false.
            URL url = new URL(profile_image_full_path);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            int response = connection.getResponseCode();
            // Only HTTP 200 provides a stream; any other code leaves inputStream null and the
            // method returns false without an error.
            if (response == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            }

            if (inputStream != null) {

                // The key string comes from ACHelper.getCrypKey for this device's ANDROID_ID, so
                // the key depends on that id.
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                ACHelper ac_helper = new ACHelper();
                String crypkey = ac_helper.getCrypKey(android_id);

                // getBytes uses the platform default charset. The resulting length must be a valid
                // AES key size (16, 24 or 32 bytes), or init throws InvalidKeyException, which is
                // caught below.
                byte[] raw = crypkey.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES/CBC/PKCS5Padding");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

                // decodeStream returns null for data that is not a decodable image, and then
                // nothing is written.
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                if (bm != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the pixels; the
                    // whole PNG byte array is encrypted in one doFinal call.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] dataToSave = cipher.doFinal(baos.toByteArray());
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(storageDir.getPath(), "enc_" + profile_image));

                    // The finally closes the file even when write fails; the IOException then
                    // reaches the catch below and saved stays false.
                    try {
                        fileOutputStream.write(dataToSave);
                    } finally {
                        fileOutputStream.close();
                    }
                    saved = true;
                }
                // The media scanner is notified only after a successful write.
                if (saved)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            ACHelper.getFileUri(context, new File(storageDir.getPath() + File.separator + "enc_" + profile_image).getAbsolutePath())));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (InvalidKeyException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            // Input stream and connection go to ACHelper.closeQuietly on every path, whether or
            // not they were ever set.
            ACHelper.closeQuietly(inputStream, connection);
        }
        return saved;
    }

    /**
     * Applies RU membership changes keyed by the (ru_id, user_id) pair. Entries with action 0 end
     * up inserted when the pair is absent and updated when it is present, on a first sync as well
     * as later ones. Action 1 deletes the pair if it exists, and other action values are ignored.
     */
    private synchronized void parseRUMembersData(String jsonData, String ru_mem_timestamp) throws JSONException {
        ACRUMemberDataSource rumemDataSource = ACRUMemberDataSource.getInstanceDataSource(context);
        JSONObject sync_ru_mem_data = new JSONObject(jsonData);
        JSONArray ru_mem_data = sync_ru_mem_data.getJSONArray("mem_dir");
        String ru_app_sync_time = sync_ru_mem_data.getString("sync_time");

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        for (int i = 0; i < ru_mem_data.length(); i++) {
            JSONObject ru_mem_obj = ru_mem_data.getJSONObject(i);
            if (ru_mem_obj.getInt("action") == 0) {
                // Example: on a first sync with the pair already stored, this test fails and the
                // else branch updates the existing row.
                if (ru_mem_timestamp == null && !rumemDataSource.checkRUMemberAssociation(ru_mem_obj.getString("ru_id"), ru_mem_obj.getString("user_id"))) {
                    rumemDataSource.insertRUMember(ru_mem_obj.getString("status"), ru_mem_obj.getString("ru_id"),
                            ru_mem_obj.getString("user_id"), ru_mem_obj.getInt("res_status"), ru_mem_obj.getString("rel_type"));
                } else {
                    if (!rumemDataSource.checkRUMemberAssociation(ru_mem_obj.getString("ru_id"), ru_mem_obj.getString("user_id"))) {
                        rumemDataSource.insertRUMember(ru_mem_obj.getString("status"), ru_mem_obj.getString("ru_id"),
                                ru_mem_obj.getString("user_id"), ru_mem_obj.getInt("res_status"), ru_mem_obj.getString("rel_type"));
                    } else {
                        rumemDataSource.update_ru_member_association(ru_mem_obj.getString("ru_id"), ru_mem_obj.getString("user_id"),
                                ru_mem_obj.getString("status"), ru_mem_obj.getInt("res_status"), ru_mem_obj.getString("rel_type"));
                    }
                }
            }
            // action is read for each check, so an entry without it throws JSONException and stops
            // the delta before the state row is written.
            if(ru_mem_obj.getInt("action") == 1) {
                String ru_id = ru_mem_obj.getString("ru_id");
                String user_id = ru_mem_obj.getString("user_id");
                // The pair is checked first, so a delete for a pair that is not stored changes
                // nothing.
                if (rumemDataSource.checkRUMemberAssociation(ru_id,user_id)) {
                    rumemDataSource.delete_ru_member_association(ru_id, user_id);
                }
            }
        }

        if (ru_mem_timestamp != null) {
            sync_dbhelper.updateSyncState("rumember", synced_at, ru_app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("rumember", synced_at, ru_app_sync_time);
        }
    }

    /**
     * Applies maintenance staff changes keyed by staff_user_id. On a first sync, action 0 entries
     * are upserted with the server's image name and URL. On later syncs an existing row is updated
     * after its image is tried, and a new one is inserted both as a staff row and as a member row.
     * Action 1 removes the staff row named by user_id.
     */
    private synchronized void parseStaffData(String jsonData, String staff_timestamp) throws JSONException {

        ACStaffDataSource staffDataSource = ACStaffDataSource.getInstanceDataSource(context);
        ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(context);

        JSONObject sync_staff_data = new JSONObject(jsonData);
        JSONArray staff_data = sync_staff_data.getJSONArray("staff_dir");
        String app_sync_time = sync_staff_data.getString("sync_time");

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        for (int i = 0; i < staff_data.length(); i++) {
            JSONObject staff_obj = staff_data.getJSONObject(i);

            if (staff_obj.getInt("action") == 0) {

                if (staff_timestamp == null) {
                    if (staffDataSource.staff_checkRow(staff_obj.getString("staff_user_id"))) {
                        staffDataSource.staff_updateRow(staff_obj.getString("full_name"), staff_obj.getString("staff_role_name"),
                                staff_obj.getString("email"), staff_obj.getString("mobile_phone"), staff_obj.getString("staff_user_id"),
                                staff_obj.getString("status"), staff_obj.getString("prof_img"), staff_obj.getString("prof_img_full_path"),
                                staff_obj.getString("staff_id"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                    } else {
                        staffDataSource.staff_insertRow(staff_obj.getString("full_name"), staff_obj.getString("staff_role_name"),
                                staff_obj.getString("email"), staff_obj.getString("mobile_phone"), staff_obj.getString("staff_user_id"), staff_obj.getString("status"),
                                staff_obj.getString("prof_img"), staff_obj.getString("prof_img_full_path"), staff_obj.getString("staff_id"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                    }
                } else {

                    // Incremental sync: an existing staff row keeps its stored image name and URL
                    // (columns 6 and 7) when the new image is neither on disk nor downloadable.
                    if (staffDataSource.staff_checkRow(staff_obj.getString("staff_user_id"))) {

                        Cursor staffCur = staffDataSource.getStaff(staff_obj.getString("staff_user_id"));

                        String profile_image_full_name = staff_obj.getString("prof_img");
                        String profile_image_path = staff_obj.getString("prof_img_full_path");
                        // keep the stored image when the new one isn't available
                        if (!updateMemberImage(staff_obj.getString("prof_img"), staff_obj.getString("prof_img_full_path"), 3)) {
                            // updateMemberImage returns true when enc_<prof_img> already exists or
                            // was just downloaded, so only a failed download falls back to the
                            // stored columns.
                            profile_image_full_name = staffCur.getString(6);
                            profile_image_path = staffCur.getString(7);
                        }

                        staffDataSource.staff_updateRow(staff_obj.getString("full_name"), staff_obj.getString("staff_role_name"),
                                staff_obj.getString("email"), staff_obj.getString("mobile_phone"), staff_obj.getString("staff_user_id"), staff_obj.getString("status"),
                                profile_image_full_name, profile_image_path,
                                staff_obj.getString("staff_id"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));

                        staffCur.close();

                    } else {
                        staffDataSource.staff_insertRow(staff_obj.getString("full_name"), staff_obj.getString("staff_role_name"),
                                staff_obj.getString("email"), staff_obj.getString("mobile_phone"), staff_obj.getString("staff_user_id"), staff_obj.getString("status"),
                                staff_obj.getString("prof_img"), staff_obj.getString("prof_img_full_path"), staff_obj.getString("staff_id"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                        // Only this incremental insert also adds a member row. It uses
                        // prof_last_up_on as the member's update time and empty strings for null
                        // contact numbers; a first sync adds staff rows only.
                        memberDataSource.insertMember(staff_obj.getString("staff_user_id"), staff_obj.getString("full_name"),
                                staff_obj.getString("prof_img"), staff_obj.getString("prof_last_up_on"),
                                (staff_obj.isNull("mob_num") ? "" : staff_obj.getString("mob_num")),
                                (staff_obj.isNull("alt_cont_num") ? "" : staff_obj.getString("alt_cont_num")),
                                (staff_obj.isNull("alt_cont_num_one") ? "" : staff_obj.getString("alt_cont_num_one")),
                                (staff_obj.isNull("alt_cont_num_two") ? "" : staff_obj.getString("alt_cont_num_two")), staff_obj.getString("prof_img_full_path"), staff_obj.getString("pin"));
                    }
                }
            }
            // Deletion takes its key from user_id rather than staff_user_id and removes only the
            // staff row, not a member row added above.
            if (staff_obj.getInt("action") == 1) {
                //delete staff
                String user_id = staff_obj.getString("user_id");
                if (staffDataSource.staff_checkRow(user_id)) {
                    staffDataSource.staff_deleteRow(user_id);
                }
            }
        }

        // The state row is written only after every entry is applied; an exception earlier leaves
        // it unchanged, so the same delta is fetched again.
        if (staff_timestamp != null) {
            sync_dbhelper.updateSyncState("maintenance_staff", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("maintenance_staff", synced_at, app_sync_time);
        }

        if (!isImgDataSyncServiceRunning()) { // download images here unless the image service is doing it
            // Bulk mode 3 walks all maintenance staff rows and fetches missing encrypted images.
            updateMemberImage(null, null, 3);
        }
    }

    /**
     * Imports visitor passes. visitor_passes is an object whose values are passes. optJSONObject
     * yields null when that key is missing or not an object, and then no pass is processed but the
     * sync state is still recorded. A pass whose guid is not stored is inserted with all its host
     * rows; a stored one only gets its exit and cancellation fields updated.
     */
    private synchronized void parsePassData(String jsonData, String pass_timestamp) throws JSONException {

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        JSONObject sync_pass_data = new JSONObject(jsonData);
        JSONObject passes = sync_pass_data.optJSONObject("visitor_passes");
        if(passes != null && passes.length() != 0) {
            // Keys are iterated in the JSONObject's own order. Only the values are used, and each
            // pass is identified by its guid.
            Iterator<String> iter = passes.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject pass = passes.getJSONObject(key);
                String shared_guid = pass.getString("guid");

                // Arguments are positional and must follow the VisitorPass constructor order. The
                // empty strings and yes are fixed values at their positions, nullable fields fall
                // back to an empty string and expected_duration to 0, and every field read with
                // getString or getInt is required.
                VisitorPass visitorPass = new VisitorPass(pass.getInt("gate_pass_id"), pass.getString("pass_number"), pass.getString("visit_date_time"), pass.getString("in_date_time"),
                        pass.isNull("organization") ? "" : pass.getString("organization"), pass.getString("visitor_name"), pass.getInt("number_of_visitors"),
                        pass.isNull("visitor_phone") ? "" : pass.getString("visitor_phone"),
                        pass.isNull("vehicle_number") ? "" : pass.getString("vehicle_number"), "", "",
                        "", pass.isNull("expected_duration") ? 0 : pass.getInt("expected_duration"), pass.getString("duration_unit"),
                        pass.isNull("visit_type") ? "" : pass.getString("visit_type"), pass.isNull("purpose") ? "" : pass.getString("purpose"),
                        pass.isNull("entry_gate") ? "" : pass.getString("entry_gate"), pass.isNull("exit_gate") ? "" : pass.getString("exit_gate"),
                        "", pass.isNull("visitor_image") ? "" : pass.getString("visitor_image"),
                        pass.getString("pass_issued_date"), pass.isNull("out_date_time") ? "" : pass.getString("out_date_time"),
                        pass.getInt("community_id"),pass.isNull("cancellation_reason") ? "" : pass.getString("cancellation_reason"),
                        pass.isNull("cancelled_date") ? "" : pass.getString("cancelled_date"),pass.isNull("cancelled_by") ? "" : pass.getString("cancelled_by"),
                        pass.getString("created_by"), pass.getString("created_on"), pass.getString("last_updated_by"), pass.getString("last_updated_on"),
                        pass.getString("verification_status"), pass.isNull("verification_code") ? "" : pass.getString("verification_code"),
                        "yes", pass.getString("guid"), pass.getString("source"));
                visitorPass.setPass_status(pass.getString("pass_status"));
                visitorPass.setVis_img_base_url(pass.getString("visitor_image_base_url"));
                visitorPass.setVisitor_parking_lot_id(pass.isNull("visitor_parking_lot_id") ? "" : pass.getString("visitor_parking_lot_id"));
                visitorPass.setVisitor_parking_lot_name(pass.isNull("parking_lot_num") ? "" : pass.getString("parking_lot_num"));
                visitorPass.setVis_body_temp(pass.isNull("body_temp") ? "" : pass.getString("body_temp"));
                visitorPass.setVis_body_temp_units(pass.isNull("temp_unit") ? "" : pass.getString("temp_unit"));
                visitorPass.setVis_has_mask(pass.isNull("has_mask") ? "" : pass.getString("has_mask"));
                visitorPass.setVis_has_gloves(pass.isNull("has_gloves") ? "" : pass.getString("has_gloves"));
                visitorPass.setAccess_card(pass.isNull("access_card") ? "" : pass.getString("access_card"));
                visitorPass.setOximeter_read(pass.isNull("oximeter_reading") ? "" : pass.getString("oximeter_reading"));
                // Existence is decided by guid alone; the cursor is closed as soon as its count is
                // read.
                Cursor visitor_exists_cur = visitorDataSource.getVisByGuid(pass.getString("guid"));
                int is_vis_exists = visitor_exists_cur.getCount();
                visitor_exists_cur.close();

                if (is_vis_exists == 0) {
                    visitorDataSource.insertVisitorPass(visitorPass, 1);
                    // host_details is required only for passes not yet stored.
                    JSONArray host_data = pass.getJSONArray("host_details");
                    for (int j = 0; j < host_data.length(); j++) {
                        JSONObject host_obj = host_data.getJSONObject(j);

                        VisitorHost visitorHost = new VisitorHost();
                        visitorHost.setHost_id(host_obj.getString("host_id"));
                        // Each host row takes the guid of its pass, not one from the host entry.
                        visitorHost.setGu_id(shared_guid);
                        visitorHost.setGate_pass_id(host_obj.getString("gate_pass_id"));
                        if(!host_obj.isNull("ru_id")) {
                            visitorHost.setRu_id(host_obj.getString("ru_id"));
                        }
                        if(!host_obj.isNull("staff_id")) {
                            visitorHost.setStaff_id(host_obj.getString("staff_id"));
                        }

                        if(!host_obj.isNull("to_meet")) {
                            visitorHost.setTo_meet(host_obj.getString("to_meet"));
                        }
                        // host_id, gate_pass_id and push_notification_approval_status are
                        // required; every other host field is set only when present and not null.
                        visitorHost.setPn_approval_status(host_obj.getString("push_notification_approval_status"));

                        if(!host_obj.isNull("push_approval_initiated_timestamp")) {
                            visitorHost.setPn_initiated_timestamp(host_obj.getString("push_approval_initiated_timestamp"));
                        }

                        if(!host_obj.isNull("push_approval_decision_timestamp")) {
                            visitorHost.setPn_approval_decision_timestamp(host_obj.getString("push_approval_decision_timestamp"));
                        }

                        if(!host_obj.isNull("push_responded_by_user_id")) {
                            visitorHost.setPn_responded_by_user_id(host_obj.getString("push_responded_by_user_id"));
                        }

                        if(!host_obj.isNull("manual_approval_status")) {
                            visitorHost.setManual_approval_status(host_obj.getString("manual_approval_status"));
                        }

                        if(!host_obj.isNull("manual_approval_timestamp")) {
                            visitorHost.setManual_approval_timestamp(host_obj.getString("manual_approval_timestamp"));
                        }

                        if(!host_obj.isNull("host_status")) {
                            visitorHost.setHost_status(host_obj.getString("host_status"));
                        }

                        if(!host_obj.isNull("inserted_on")) {
                            visitorHost.setInserted_on(host_obj.getString("inserted_on"));
                        }

                        if(!host_obj.isNull("community_id")) {
                            visitorHost.setCommunity_id(host_obj.getString("community_id"));
                        }

                        if(!host_obj.isNull("inserted_by")) {
                            visitorHost.setInserted_by(host_obj.getString("inserted_by"));
                        }

                        if(!host_obj.isNull("updated_on")) {
                            visitorHost.setUpdated_on(host_obj.getString("updated_on"));
                        }

                        if(!host_obj.isNull("updated_by")) {
                            visitorHost.setUpdated_by(host_obj.getString("updated_by"));
                        }

                        if(!host_obj.isNull("host_approved_by")) {
                            visitorHost.setHost_approver(host_obj.getString("host_approved_by"));
                        }

                        if(!host_obj.isNull("intimation_guid")) {
                            String intimationGuid = host_obj.getString("intimation_guid");
                            // A stored expected visitor is removed once a pass refers to it
                            // through intimation_guid; a guid with no match is ignored.
                            if (visitorDataSource.checkExpVisCountByGuid(intimationGuid)) {
                                visitorDataSource.deleteExpectedVisitor(intimationGuid);
                            }
                        }

                        visitorDataSource.insertVisitorHost(visitorHost);
                    }
                } else {
                    // For a pass already stored, only the out time, exit gate and three
                    // cancellation fields change. All other incoming fields, host details
                    // included, are ignored.
                    visitorDataSource.updatePassData(pass.getString("guid"), pass.isNull("out_date_time") ? "" : pass.getString("out_date_time"),
                            pass.isNull("exit_gate") ? "" : pass.getString("exit_gate"), pass.isNull("cancellation_reason") ? "" : pass.getString("cancellation_reason"),
                            pass.isNull("cancelled_by") ? "" : pass.getString("cancelled_by"), pass.isNull("cancelled_date") ? "" : pass.getString("cancelled_date"));
                }
            }
        }

        // sync_time is read after all passes are written. If it is missing, the JSONException
        // leaves the state row unchanged and the next run fetches the same passes, which then take
        // the update-only branch.
        String app_sync_time = sync_pass_data.getString("sync_time");

        if (pass_timestamp != null) {
            sync_dbhelper.updateSyncState("pass", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("pass", synced_at, app_sync_time);
        }
    }

    /**
     * Replaces the expected visitor table with the visitors array, clearing it whether the array
     * is empty or not. Each entry is inserted unless one with the same exp_guid was already
     * inserted from this response, so the first of any duplicates wins. The exp_visitor state row
     * is then inserted or updated according to et_timestamp.
     */
    private synchronized void parseExpVisData(String jsonData, String et_timestamp) throws JSONException {

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        JSONObject sync_ev_data = new JSONObject(jsonData);
        JSONArray ev_data = sync_ev_data.getJSONArray("visitors");
        String app_sync_time = sync_ev_data.getString("sync_time");

        if(ev_data.length() != 0) {
            visitorDataSource.clearExpectedVisitorsData();
            for (int i = 0; i < ev_data.length(); i++) {
                JSONObject expected_visitor = ev_data.getJSONObject(i);
                // For vis_vehicle and vis_org, optString gives an empty string for a missing key
                // and the text null for JSON null. The isNull test catches the latter, so both
                // cases end as empty strings.
                ExpectedVisitor visitor = new ExpectedVisitor(expected_visitor.getString("name"),
                        (expected_visitor.isNull("vis_phone") ? "" : expected_visitor.getString("vis_phone")),
                        expected_visitor.getString("vis_flat"),
                        (expected_visitor.isNull("to_meet") ? "" : expected_visitor.getString("to_meet")),
                        (expected_visitor.isNull("ver_code") ? "" : expected_visitor.getString("ver_code")),
                        expected_visitor.getString("exp_guid"),
                        (expected_visitor.optString("vis_vehicle").isEmpty() || expected_visitor.isNull("vis_vehicle") ? "" : expected_visitor.optString("vis_vehicle")),
                        (expected_visitor.optString("vis_org").isEmpty() || expected_visitor.isNull("vis_org") ? "" : expected_visitor.optString("vis_org")));
                visitor.setVisit_date(expected_visitor.getString("visit_date"));
                visitor.setVisitor_type(expected_visitor.isNull("visitor_type") ? "" : expected_visitor.getString("visitor_type"));
                visitor.setApproval_start_datetime(expected_visitor.isNull("approved_start_datetime") ? "" : expected_visitor.getString("approved_start_datetime"));
                visitor.setApproval_end_datetime(expected_visitor.isNull("approved_end_datetime") ? "" : expected_visitor.getString("approved_end_datetime"));
                // can_accept_package must be present as an integer.
                visitor.setCan_accept_package(expected_visitor.getInt("can_accept_package"));
                Cursor exp_vis_exists_cur = visitorDataSource.getExpectedVisitorByGuid(expected_visitor.getString("exp_guid"));
                int is_exp_vis_exists = exp_vis_exists_cur.getCount();
                exp_vis_exists_cur.close();
                if (is_exp_vis_exists == 0) {
                    visitorDataSource.insertExpectedVisitor(visitor);
                }
            }
        }else{
            visitorDataSource.clearExpectedVisitorsData();
        }

        if (et_timestamp != null) {
            sync_dbhelper.updateSyncState("exp_visitor", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("exp_visitor", synced_at, app_sync_time);
        }
    }

    /**
     * Called after the last queued intent is handled, so the text and manual flag shown are those
     * left by the most recent request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBuilder.setContentText(expMsg);
        // Setting indeterminate to false with max 0 removes the progress bar from the
        // notification.
        mBuilder.setProgress(0, 0, false);
        if (is_manual_sync) {
            mNotifyManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Applies service staff changes keyed by ss_id. On a first sync, action 0 entries are upserted
     * straight from the server. On later syncs, an existing row is updated only when the incoming
     * last_up_on is later than the stored one in column 7, and a new row is inserted with its
     * image requested at once. Action 1 deletes the staff row and its RU rows.
     */
    private synchronized void parseServiceStaffData(String jsonData, String staff_timestamp) throws JSONException, ParseException {
        ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(context);

        JSONObject sync_staff_data = new JSONObject(jsonData);
        JSONArray staff_data = sync_staff_data.getJSONArray("staff_dir");
        String app_sync_time = sync_staff_data.getString("sync_time");

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        for (int i = 0; i < staff_data.length(); i++) {
            JSONObject staff_obj = staff_data.getJSONObject(i);

            if (staff_obj.getInt("action") == 0) {

                if (staff_timestamp == null) {
                    if (serviceStaffDataSource.checkServiceStaff(staff_obj.getString("ss_id"))) {
                        serviceStaffDataSource.updateServiceStaffInfo(staff_obj.getString("ss_id"), staff_obj.getString("ss_name"),
                                staff_obj.getString("ss_alias_name"), staff_obj.getString("last_up_on"), staff_obj.getString("cont_num"),
                                staff_obj.getString("status"), staff_obj.getString("staff_role_name"), staff_obj.getString("gender"), staff_obj.getString("prof_img_full_path"),
                                staff_obj.getString("prof_img"), staff_obj.getString("ss_id_card_num"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                    } else {
                        // Only this insert path turns a null ss_alias_name or cont_num into an
                        // empty string; the update paths read them with getString.
                        serviceStaffDataSource.insertStaff(staff_obj.getString("ss_id"), staff_obj.getString("ss_name"),
                                (staff_obj.isNull("ss_alias_name") ? "" : staff_obj.getString("ss_alias_name")), staff_obj.getString("last_up_on"),
                                (staff_obj.isNull("cont_num") ? "" : staff_obj.getString("cont_num")), staff_obj.getString("status"), staff_obj.getString("staff_role_name"),
                                staff_obj.getString("gender"), staff_obj.getString("prof_img_full_path"), staff_obj.getString("prof_img"), staff_obj.getString("ss_id_card_num"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                    }
                } else {
                    Cursor staffCur = serviceStaffDataSource.getStaff(staff_obj.getString("ss_id"));
                    if (staffCur != null && staffCur.getCount() > 0) {
                        // Example: stored 10:00:00 and incoming 10:05:00 updates the row; an equal
                        // or earlier time leaves it untouched.
                        Date memLastUpdatedOn = sdf.parse(staffCur.getString(7));
                        Date new_memLastUpdatedOn = sdf.parse(staff_obj.getString("last_up_on"));
                        if (new_memLastUpdatedOn.after(memLastUpdatedOn) || staff_timestamp == null) {

                            String cur_prof_img = staffCur.getString(9);
                            String new_prof_img = staff_obj.getString("prof_img");
                            String prof_full_path = "";

                            boolean up_success = true;
                            // A download is tried only when the image name in column 9 changed. An
                            // unchanged name keeps up_success true and simply takes the incoming
                            // URL.
                            if (!cur_prof_img.equals(new_prof_img)) {
                                up_success = updateMemberImage(staff_obj.getString("prof_img"), staff_obj.getString("prof_img_full_path"), 2);
                            }

                            if(up_success){
                                prof_full_path =  staff_obj.getString("prof_img_full_path");
                            }else{
                                // When the new image could not be obtained, the stored name and
                                // URL (columns 9 and 8) are kept, so the row keeps referring to
                                // the previous image.
                                new_prof_img =  cur_prof_img;
                                prof_full_path = staffCur.getString(8);
                            }
                            serviceStaffDataSource.updateServiceStaffInfo(staff_obj.getString("ss_id"), staff_obj.getString("ss_name"),
                                    staff_obj.getString("ss_alias_name"), staff_obj.getString("last_up_on"), staff_obj.getString("cont_num"),
                                    staff_obj.getString("status"), staff_obj.getString("staff_role_name"), staff_obj.getString("gender"), prof_full_path,
                                    new_prof_img, staff_obj.getString("ss_id_card_num"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                        }
                    } else {
                        serviceStaffDataSource.insertStaff(staff_obj.getString("ss_id"), staff_obj.getString("ss_name"),
                                staff_obj.getString("ss_alias_name"), staff_obj.getString("last_up_on"), (staff_obj.isNull("cont_num") ? "" : staff_obj.getString("cont_num")),
                                staff_obj.getString("status"), staff_obj.getString("staff_role_name"), staff_obj.getString("gender"), staff_obj.getString("prof_img_full_path"),
                                staff_obj.getString("prof_img"), staff_obj.getString("ss_id_card_num"), staff_obj.getString("pin"), staff_obj.getString("vaccine_dose_count"));
                        // The image of a newly inserted staff member is requested right away; the
                        // result does not affect the stored row.
                        updateMemberImage(staff_obj.getString("prof_img"), staff_obj.getString("prof_img_full_path"), 2);
                    }
                    staffCur.close();
                }
            }

            if (staff_obj.getInt("action") == 1) {
                //delete service staff
                String ss_id = staff_obj.getString("ss_id");
                Cursor cur_staff = serviceStaffDataSource.getStaff(staff_obj.getString("ss_id"));
                // Deletion happens only for an ss_id present locally, and then both the staff row
                // and every RU row for that ss_id are removed.
                if (cur_staff.getCount() > 0) {
                    serviceStaffDataSource.staff_deleteRow(ss_id);
                    serviceStaffDataSource.service_staff_RU_delete(ss_id);
                }
                cur_staff.close();
            }
        }

        if (staff_timestamp != null) {
            sync_dbhelper.updateSyncState("service_staff", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("service_staff", synced_at, app_sync_time);
        }

        if (!isImgDataSyncServiceRunning()) { // download images here unless the image service is doing it
            // Bulk mode 2 walks all service staff rows and fetches missing encrypted images.
            updateMemberImage(null, null, 2);
        }
    }

    /**
     * Applies service staff RU links keyed by (ss_id, ru_id, st_date). Action 0 entries end up
     * inserted when the triple is absent and updated when present, on a first sync as well as
     * later ones, and a null end_date is stored as an empty string. Action 1 removes every RU link
     * for the ss_id, whatever its ru_id, but only when the service staff row itself exists.
     */
    private synchronized void parseServiceStaffRUData(String jsonData, String staff_ru_sync) throws JSONException {

        ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(context);

        JSONObject sync_staff_ru_data = new JSONObject(jsonData);
        JSONArray staff_ru_data = sync_staff_ru_data.getJSONArray("staff_dir");
        String app_sync_time = sync_staff_ru_data.getString("sync_time");

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());

        for (int i = 0; i < staff_ru_data.length(); i++) {
            JSONObject staff_obj = staff_ru_data.getJSONObject(i);

            if (staff_obj.getInt("action") == 0) {
                if (staff_ru_sync == null && !serviceStaffDataSource.checkServiceStaffRU(staff_obj.getString("ss_id"), staff_obj.getString("ru_id"), staff_obj.getString("st_date"))) { //app first-time sync
                    serviceStaffDataSource.insertStaffRU(staff_obj.getString("ss_id"), staff_obj.getString("ru_id"), staff_obj.getString("ru_name"),
                            staff_obj.getString("st_date"), (staff_obj.isNull("end_date") ? "" : staff_obj.getString("end_date")), staff_obj.getString("last_up_on"));
                } else {
                    if (serviceStaffDataSource.checkServiceStaffRU(staff_obj.getString("ss_id"), staff_obj.getString("ru_id"), staff_obj.getString("st_date"))) {
                        serviceStaffDataSource.updateServiceStaffRU(staff_obj.getString("ss_id"), staff_obj.getString("ru_id"), staff_obj.getString("ru_name"),
                                staff_obj.getString("st_date"), (staff_obj.isNull("end_date") ? "" : staff_obj.getString("end_date")), staff_obj.getString("last_up_on"));
                    } else {
                        serviceStaffDataSource.insertStaffRU(staff_obj.getString("ss_id"), staff_obj.getString("ru_id"), staff_obj.getString("ru_name"),
                                staff_obj.getString("st_date"), (staff_obj.isNull("end_date") ? "" : staff_obj.getString("end_date")), staff_obj.getString("last_up_on"));
                    }
                }
            }
            if (staff_obj.getInt("action") == 1) {
                //delete service staff ru
                String ss_id = staff_obj.getString("ss_id");
                // Example: an action 1 entry for an ss_id whose staff row is already gone removes
                // nothing.
                Cursor cur_staff = serviceStaffDataSource.getStaff(staff_obj.getString("ss_id"));
                if (cur_staff.getCount() > 0) {
                    serviceStaffDataSource.service_staff_RU_delete(ss_id);
                }
                cur_staff.close();
            }
        }

        if (staff_ru_sync != null) {
            sync_dbhelper.updateSyncState("service_staff_ru", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("service_staff_ru", synced_at, app_sync_time);
        }
    }

    /**
     * Checks free space on the primary external storage volume; onHandleIntent uses the result to
     * decide whether delOldestFileInResizeFolder runs.
     */
    private boolean checkAvailableDiskSpace() {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableBlocks = 0, blockSize = 0, totalBlocks = 0;

        // The long-returning StatFs getters exist from API 18 on; older levels use the int
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            totalBlocks = stat.getBlockCount();
        }

        long availableSpaceInBytes = blockSize * availableBlocks;
        long totalSpaceInBytes = blockSize * totalBlocks;
        // The integer division happens before widening to double, so megabytes are whole numbers:
        // 1,611,000,000 bytes gives 1536.0, not 1536.37.
        double availableExtStorageMB = availableSpaceInBytes / (1024 * 1024);
        // Example thresholds: 1000 MB free counts as low whatever the volume size; 1500 MB free of
        // 32768 MB is about 4.6% and also low; 2000 MB of 32768 MB is about 6.1% and not low.
        double totalExtStorageMB = totalSpaceInBytes / (1024 * 1024);

        // true when storage is running low
        return ((availableExtStorageMB <= 1024) || ((availableExtStorageMB / totalExtStorageMB) * 100) <= 5);
    }

    /**
     * Deletes the single least recently modified file in the public Pictures/AC_resize folder
     * whose name is not still needed. Protected names are the visitor images from
     * getVisImgListInProcessAndPassStatusNotRead plus images of tanker trips not yet synced,
     * matched by bare file name.
     */
    private void delOldestFileInResizeFolder() {
        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        ArrayList<String> filelist = visitorDataSource.getVisImgListInProcessAndPassStatusNotRead();

        ACTankerTripDataSource acTankerTripDataSource = ACTankerTripDataSource.getInstanceDataSource(context);
        ArrayList<String> tripImageList = acTankerTripDataSource.getTripImgListOfUnsyncTrips();
        filelist.addAll(tripImageList);

        // This folder is in the shared public Pictures directory, not the app-specific folder the
        // download helpers write to.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AC_resize");
        if (dir.exists()) {
            // listFiles returns null on an I/O error, and then nothing is deleted.
            File[] files = dir.listFiles();
            long lastModifiedTime = 0;
            String oldest_filePath = null;
            if (files != null) {
                for (File file : files) {
                    String f_path = file.getPath();
                    File f = new File(f_path);
                    String fName = f.getName();
                    if (!filelist.contains(fName)) {
                        // lastModifiedTime 0 means no candidate yet. After that only a strictly
                        // older file replaces the candidate, so among equal times the first listed
                        // file is kept.
                        if (lastModifiedTime != 0) {
                            if (lastModifiedTime > file.lastModified()) {
                                oldest_filePath = file.getPath();
                                lastModifiedTime = file.lastModified();
                            }
                        } else {
                            lastModifiedTime = file.lastModified();
                            oldest_filePath = file.getPath();
                        }
                    }
                }
            }
            if (oldest_filePath != null && new File(oldest_filePath).exists()) {
                File server_f = new File(oldest_filePath);
                String serverFileName = server_f.getName();
                if (!filelist.contains(serverFileName)) {
                    new File(oldest_filePath).delete();
                }
            }
        }
    }

    /**
     * Replaces the visitor organization table with the visitor_orgs array and fetches any logos
     * not yet on disk. An empty array just clears the table.
     */
    private synchronized void parseVisOrgData(String jsonData) throws JSONException {
        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        JSONObject sync_vis_orgs_data = new JSONObject(jsonData);
        JSONArray vis_org_dir = sync_vis_orgs_data.getJSONArray("visitor_orgs");
        for (int i = 0; i < vis_org_dir.length(); i++) { //every entry must be complete before the table is cleared
            JSONObject vis_org_obj = vis_org_dir.getJSONObject(i);
            vis_org_obj.getString("org_id");
            vis_org_obj.getString("org_name");
            vis_org_obj.getString("org_purpose");
            vis_org_obj.getString("org_logo");
        }
        visitorDataSource.clearVisitorsOrg();
        for (int i = 0; i < vis_org_dir.length(); i++) {
            JSONObject vis_org_obj = vis_org_dir.getJSONObject(i);
            VisitorOrg visitorOrg = new VisitorOrg();
            visitorOrg.setOrg_id(vis_org_obj.getString("org_id"));
            visitorOrg.setOrg_name(vis_org_obj.getString("org_name"));
            visitorOrg.setPurpose_of_visit(vis_org_obj.getString("org_purpose"));
            visitorOrg.setOrg_logo(vis_org_obj.getString("org_logo"));
            visitorDataSource.insertVisitorOrg(visitorOrg);
            boolean org_profile_pic_request = false;
            String[] org_logo_full_path = null;
            // A logo value containing a slash is treated as a path whose last segment is the local
            // file name: a/b/logo.png gives logo.png, and split drops a trailing empty segment, so
            // a/b/ gives b. A value without a slash is stored, but no logo is fetched.
            if (vis_org_obj.getString("org_logo").contains("/")) {
                org_logo_full_path = visitorOrg.getOrg_logo().split("/", 0);
            }
            String org_logo_full_name = null;
            // A value made only of slashes splits into an empty array and is skipped.
            if (org_logo_full_path != null && org_logo_full_path.length != 0) {
                org_logo_full_name = org_logo_full_path[org_logo_full_path.length - 1];
                File storageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
                String file_name_full_path = storageDir.getPath() + File.separator + org_logo_full_name;
                File file = new File(file_name_full_path);
                // Logos are stored unencrypted and without the enc_ prefix, so the plain name is
                // checked.
                if (!file.exists()) {
                    org_profile_pic_request = true;
                } else {
                    org_profile_pic_request = false;
                }
                if(org_profile_pic_request){
                    // The return value is ignored; a failed download is tried again at the next
                    // manual sync, because the file is still absent.
                    getVisOrgBitmap(org_logo_full_name, vis_org_obj.getString("org_logo"));
                }
            }
        }
    }

    /**
     * Downloads one logo and writes it as a PNG named org_logo_full_name in the storage folder,
     * without encryption. Returns true only after a successful write; a non-200 reply, undecodable
     * data or an I/O error (including a malformed URL) gives false.
     */
    private Boolean getVisOrgBitmap(String org_logo_full_name, String org_logo_path) {

        File storageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
        Boolean saved = false;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            String file_path = storageDir.getPath();
            String file_name_full_path = file_path + File.separator + org_logo_full_name;
            URL url = new URL(org_logo_path);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            }

            if (inputStream != null) {
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                if (bm != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] dataToSave = baos.toByteArray();
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(storageDir.getPath(), org_logo_full_name));

                    try {
                        fileOutputStream.write(dataToSave);
                    } finally {
                        fileOutputStream.close();
                    }
                    saved = true;
                }
                if (saved)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            ACHelper.getFileUri(context, new File(storageDir.getPath() + File.separator + org_logo_full_name).getAbsolutePath())));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            ACHelper.closeQuietly(inputStream, connection);
        }
        return saved;
    }

    /**
     * Applies school bus changes keyed by school_bus_id. Action 0 entries are inserted or updated
     * the same way on a first sync and on later ones, and their image is fetched when
     * profile_image is non-empty and the image service is not running. Action 1 deletes the bus if
     * it is stored, and other action values are ignored.
     */
    private synchronized void parseSchoolBusData(String jsonData, String last_sync) throws JSONException {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String synced_at = sdf.format(new Date());
        ACSchoolBusDataSource schoolBusDataSource = ACSchoolBusDataSource.getInstanceDataSource(context);

        JSONObject sync_school_bus_data = new JSONObject(jsonData);
        JSONArray school_bus_data = sync_school_bus_data.getJSONArray("school_bus_details");
        String app_sync_time = sync_school_bus_data.getString("sync_time");

        for (int i = 0; i < school_bus_data.length(); i++) {
            JSONObject school_bus = school_bus_data.getJSONObject(i);
            SchoolBusListModel schoolBus = new SchoolBusListModel();
            schoolBus.setSchool_bus_id(school_bus.getString("school_bus_id"));
            // For action 0, the school name, route, driver, contact and profile_image fields are
            // all required.
            if (school_bus.getInt("action") == 0) {
                schoolBus.setSchool_name(school_bus.getString("school_name"));
                schoolBus.setRoute_number(school_bus.getString("route_number"));
                schoolBus.setDriver_name(school_bus.getString("driver_name"));
                schoolBus.setContact_number(school_bus.getString("contact_number"));
                schoolBus.setProfile_image(school_bus.getString("profile_image"));

                if (last_sync == null) {
                    //for first time sync
                    if (schoolBusDataSource.checkSchoolBus(school_bus.getString("school_bus_id"))) {
                        schoolBusDataSource.updateSchoolBus(schoolBus);
                    } else {
                        schoolBusDataSource.insertSchoolBus(schoolBus);
                    }
                } else {
                    if (schoolBusDataSource.checkSchoolBus(school_bus.getString("school_bus_id"))) {
                        schoolBusDataSource.updateSchoolBus(schoolBus);
                    } else {
                        schoolBusDataSource.insertSchoolBus(schoolBus);
                    }
                }

                if ((school_bus.getString("profile_image") != null) && school_bus.getString("profile_image").length() > 0) {
                    if (!isImgDataSyncServiceRunning()) { // download images here unless the image service is doing it
                        // profile_image holds the image URL here; getSchoolbusImage derives the
                        // file name from its last segment.
                        getSchoolbusImage(null, school_bus.getString("profile_image"));
                    }
                }
            }else if(school_bus.getInt("action") == 1) {
                String school_bus_id = school_bus.getString("school_bus_id");
                if (schoolBusDataSource.checkSchoolBus(school_bus_id)) {
                    schoolBusDataSource.deleteSchoolBus(school_bus_id);
                }
            }
        }

        // This state row advances only when this method runs, which the package name check in
        // onHandleIntent limits to the expected package.
        if (last_sync != null) {
            sync_dbhelper.updateSyncState("school_bus", synced_at, app_sync_time);
        } else {
            sync_dbhelper.insertSyncState("school_bus", synced_at, app_sync_time);
        }

    }

    /**
     * Fetches a school bus image as an unencrypted PNG. When only the URL is given, the file name
     * is the URL's last path segment, and an existing file returns true at once without a network
     * call. Otherwise the image is downloaded, and true means it was written.
     */
    private Boolean getSchoolbusImage(String profile_image, String profile_image_full_path) {
        File storageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
        Boolean saved = false;
        String[] profile_img_path;
        // Example: for a URL ending in /buses/7.png, the file checked and written is 7.png.
        if(profile_image == null && profile_image_full_path != null) {
            if (profile_image_full_path.contains("/")) {
                profile_img_path = profile_image_full_path.split("/", 0);
            } else {
                profile_img_path = null;
            }
            if (profile_img_path != null && profile_img_path.length != 0) {
                profile_image = profile_img_path[profile_img_path.length - 1];

                String file_path = storageDir.getPath() + File.separator + profile_image;
                File file = new File(file_path);
                if(file.exists()){
                    return true;
                }
            }
        }
        // The download runs when the file is absent, or whenever a name was passed in, since a
        // caller-supplied name skips the existence check.
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            String file_path = storageDir.getPath();
            URL url = new URL(profile_image_full_path);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            }

            if (inputStream != null) {
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                if (bm != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] dataToSave = baos.toByteArray();
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(storageDir.getPath(), profile_image));

                    try {
                        fileOutputStream.write(dataToSave);
                    } finally {
                        fileOutputStream.close();
                    }
                    saved = true;
                }
                if (saved)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            ACHelper.getFileUri(context, new File(storageDir.getPath() + File.separator + profile_image).getAbsolutePath())));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            ACHelper.closeQuietly(inputStream, connection);
        }
        return saved;
    }

    /**
     * Tells whether the app's image download service is running by matching its class name against
     * the running services list. The parse methods skip their own image downloads when it is.
     */
    private boolean isImgDataSyncServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. On newer Android versions the list holds only
        // the caller's own services, which still include this app's service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.cymevo.visitor.ImagesDownloadService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads key/value settings from a file in the app's assets.
     */
    public class AssetsPropertyReader {

        private Context context;
        /**
         * One Properties object per reader, and each getProperties call loads into it. Reading
         * several files therefore merges their keys, with later files overriding keys they share.
         */
        private Properties properties;

        public AssetsPropertyReader(Context context) {
            this.context = context;
            properties = new Properties();
        }

        /**
         * Returns the shared Properties even on failure. A missing or unreadable asset is logged
         * and leaves the object as it was, which is empty for a fresh reader.
         */
        public Properties getProperties(String FileName)  {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = null;
            try {
                inputStream = assetManager.open(FileName);
                properties.load(inputStream);
            } catch (IOException e) {
                Log.e("AssetsPropertyReader",e.toString());
            } finally {
                ACHelper.closeQuietly(inputStream, null);
            }
            return properties;
        }
    }
}
