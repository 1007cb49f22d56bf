/*
 * Runs one background data-sync pass under WorkManager. It refreshes local tables for vehicles,
 * members, resident-unit member links, maintenance staff, passes, expected visitors, service staff
 * and their unit assignments, school buses and visitor organisations from server endpoints. It
 * then rejects unanswered hosts of in-process visitors and, when storage is low, deletes one
 * cached image. doWork decides per data kind whether a fetch is due by comparing the last time
 * stored in ACSyncStateDataSource against a configured interval, then passes the JSON to a
 * matching parse method. Each parse method writes rows and then inserts or updates that kind's
 * sync-state row, which the next run reads. Fields set at the start of doWork (context,
 * sync_dbhelper, limits, the notification builder) are shared by every later method, so none of
 * them may run before doWork.
 */
package com.cymevo.visitor;

import android.app.ActivityManager;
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
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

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
 * A Worker runs doWork on a background thread, so the blocking network calls, database writes and
 * image downloads here happen off the main thread. The synchronized parse methods lock this worker
 * instance only, not other workers.
 */
public class AutoSyncWorker extends Worker {
    /**
     * Log tag used by every Log.d call in the image helpers and the worker start message.
     */
    private static final String TAG = "SynchronizingData";
    /**
     * Both are set to the application context at the top of doWork and stay null until then.
     */
    Context context,mContext;
    WorkerParameters mParams;
    /**
     * Read from the WorkManager input data. is_login selects the full task-based sync;
     * is_manual_sync forces every fetch regardless of interval and turns on the notification.
     */
    Boolean is_login = false, is_manual_sync = false;
    private NotificationManager mNotifyManager;
    /**
     * The start and end notifications share this id, so the final message replaces the progress
     * notification instead of adding a second one.
     */
    private static final int MY_NOTIFICATION_ID = 2;
    NotificationCompat.Builder mBuilder;
    /**
     * Outcome text shown in the final manual-sync notification; it stays empty until doWork
     * finishes or fails, which is what onStopped shows if the work is stopped first.
     */
    String expMsg = "";
    AppResponseBean response;
    /**
     * Minutes a host may stay at "no response" or "not initiated" before the in-process check
     * rejects it; loaded from preferences with a default of 10.
     */
    int gk_auto_reject_manual_pass_time_limit;
    /**
     * Seconds, not minutes: it is compared against elapsed seconds for passes and expected
     * visitors; the default of 300 means five minutes.
     */
    int auto_sync_time_intval_for_vis;
    /**
     * Singleton store of per-kind sync times; every parse method writes through it after its rows
     * are saved.
     */
    ACSyncStateDataSource sync_dbhelper;

    /**
     * Fields are left unset here; doWork initialises them because WorkManager builds the worker
     * before the run.
     */
    public AutoSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Catches each checked failure and maps it to a message, so the method returns
     * Result.success() in every handled case and WorkManager does not retry. Unchecked exceptions
     * are not caught and escape to WorkManager. Storage cleanup and the final notification run
     * after the try block whichever branch was taken.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Assigned before anything else because every helper and parse method reads these fields.
        context=getApplicationContext();
        mContext = getApplicationContext();
        Log.i(TAG, "============= Worker started at :" + (new Date()).toString());
        // Must be set before any parse method runs, since all of them record their sync state
        // through it.
        sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);
        SharedPreferences preferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Preferences file "Login" supplies the run-time limits; missing keys fall back to 300
        // seconds and 10 minutes.
        auto_sync_time_intval_for_vis =preferences.getInt("auto_sync_time_intval_for_vis",300);
        gk_auto_reject_manual_pass_time_limit = preferences.getInt("gk_auto_reject_manual_pass_time_limit",10);
        Data inputData=null;
        // Without input data both flags keep their false defaults, which leads to an
        // interval-driven background sync.
        if (getInputData() != null) {
            inputData = this.getInputData();
        }
        if (inputData != null) {
            is_login = inputData.getBoolean("is_login", false);
            is_manual_sync = inputData.getBoolean("is_manual_sync", false);
        }
        // Only a manual sync shows a notification; background runs stay silent, and mBuilder and
        // mNotifyManager stay null for them.
        if(is_manual_sync) {
            mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Below API 24 the builder is created without a channel id; from 24 up it is given the
            // channel id string and a tint colour with a white small icon.
            if (android.os.Build.VERSION.SDK_INT < 24) {
                mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon);
            } else {
                mBuilder = new NotificationCompat.Builder(context, "Gatekeeper Notifications");
                mBuilder.setColor(ContextCompat.getColor(context, R.color.material_light_blue));
                mBuilder.setSmallIcon(R.drawable.gk_notification_white);
            }
            mBuilder.setContentTitle(context.getString(R.string.data_sync_label))
                    .setContentText(context.getString(R.string.sync_in_progress_label))
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);
            // Zero max and progress with indeterminate true shows a spinning bar until the end of
            // doWork switches it off.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
        }
        // If the asset cannot be opened, AssetsPropertyReader logs the error and returns empty
        // Properties. Each interval lookup below then passes null to Integer.parseInt, which
        // throws NumberFormatException, and no catch clause here handles it.
        Properties properties = new AssetsPropertyReader(context).getProperties("DataSyncConfig.properties");
        // Shared pattern for parsing stored sync times and host timestamps; the stored strings
        // must use exactly this layout or parse throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Captured once so every elapsed-time check in this run measures against the same instant.
        Date nowDate = new Date();
        try {
            ACVisitorLogin login = new ACVisitorLogin(context);
            // The login path runs every sync task class unconditionally and in this fixed order,
            // with no interval checks and no sync-state comparison.
            if (is_login) {
                SyncVisitorOrgs syncVisitorOrgs = new SyncVisitorOrgs(context);
                syncVisitorOrgs.execute();
                SyncExpectedVisitorsTask syncExpectedVisitorsTask = new SyncExpectedVisitorsTask(context);
                syncExpectedVisitorsTask.execute();
                SyncPassesTask syncPassesTask = new SyncPassesTask(context);
                syncPassesTask.execute();
                SyncServiceStaffTask syncServiceStaffTask = new SyncServiceStaffTask(context);
                syncServiceStaffTask.execute();
                SyncServiceStaffRUTask syncServiceStaffRUTask = new SyncServiceStaffRUTask(context);
                syncServiceStaffRUTask.execute();
                SyncMaintenanceStaffTask syncMaintenanceStaffTask = new SyncMaintenanceStaffTask(context);
                syncMaintenanceStaffTask.execute();
                SyncMembersTask syncMembersTask = new SyncMembersTask(context);
                syncMembersTask.execute();
                SyncRUMembersTask syncRUMembersTask = new SyncRUMembersTask(context);
                syncRUMembersTask.execute();
                // School bus data is synced only when the running package name equals this exact
                // id; other builds that share this code skip it.
                if (mContext.getPackageName() != null && mContext.getPackageName().equals("com.cymevo.visitor")) {
                    // SyncSchoolBusTask runs inside a transaction on the school bus database;
                    // setTransactionSuccessful before endTransaction commits whatever it wrote.
                    SQLiteDatabase db = ACSchoolBusDBHelper.getInstance(context).getDB();
                    db.beginTransaction();
                    SyncSchoolBusTask syncSchoolBusTask = new SyncSchoolBusTask(context);
                    syncSchoolBusTask.execute();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                SyncVehiclesTask syncVehiclesTask = new SyncVehiclesTask(context);
                syncVehiclesTask.execute();
            } else {
                // With neither a manual request nor cached credentials, nothing is fetched and the
                // run still reports the completed message.
                if (is_manual_sync || login.hasCachedCredentials()) {
                    ACHelper acHelper = new ACHelper();
                    // Invalid cached credentials stop the whole sync by throwing
                    // InvalidLoginCredentials, whose message becomes the notification text.
                    if (acHelper.areCachedCredValid(context)) {
                        // Elapsed minutes since the last vehicle sync. For example, a stored time
                        // 90 minutes ago gives 5,400,000 ms / 60,000 = 90. With no stored time it
                        // stays 0, so only a manual sync or an interval of 0 or less can start the
                        // first fetch.
                        long time_elapsed_veh = 0;
                        String latest_sync_time_veh = sync_dbhelper.getLatestSyncTime("vehicle");
                        if (latest_sync_time_veh != null) {
                            Date date = sdf.parse(latest_sync_time_veh);
                            long diff = nowDate.getTime() - date.getTime();
                            time_elapsed_veh = diff / (60 * 1000);
                        }
                        //initiate vehicle data sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_veh >= Integer.parseInt(properties.getProperty("vehicles_data_sync_time_interval"))) {
                            // Re-read here and passed to the parser, which uses null to mean "no
                            // sync-state row yet" and so inserts instead of updating.
                            String sync_time = sync_dbhelper.getLatestSyncTime("vehicle");
                            // The constructor argument is a key for the endpoint, and the
                            // service-call flag marks the request as coming from background sync.
                            final ServerConnection conn = new ServerConnection("m_get_vehicle_data_updates_url");
                            conn.setIs_service_call(true);
                            // The timestamp parameter is omitted when no earlier vehicle sync
                            // exists.
                            if (sync_time != null) {
                                conn.addParams("veh_timestamp", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            // A 401 is retried once on the same connection; if the second attempt
                            // is not 200, nothing is parsed, the stored sync time is left as it
                            // was and the next run tries again.
                            if (response.getStatusCode() == 200) {
                                parseVehicleData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseVehicleData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Same elapsed-minutes calculation as for vehicles, for the member kind;
                        // the shared nowDate keeps all kinds comparable.
                        long time_elapsed_mem = 0;
                        String latest_sync_time_mem = sync_dbhelper.getLatestSyncTime("member");
                        if (latest_sync_time_mem != null) {
                            Date date = sdf.parse(latest_sync_time_mem);
                            long diff_ms = nowDate.getTime() - date.getTime();
                            time_elapsed_mem = diff_ms / (60 * 1000);
                        }
                        //initiate member data sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_mem >= Integer.parseInt(properties.getProperty("members_data_sync_time_interval"))) {
                            // Null sync_time here means the member table is treated as first-time
                            // loaded by parseMemberData, which then updates existing rows
                            // unconditionally.
                            String sync_time = sync_dbhelper.getLatestSyncTime("member");
                            final ServerConnection conn = new ServerConnection("m_get_users_updates_url");
                            conn.setIs_service_call(true);
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseMemberData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseMemberData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Elapsed minutes for resident-unit member links, stored under the
                        // "rumember" kind.
                        long time_elapsed_rel_mem = 0;
                        String latest_sync_time_rel_mem = sync_dbhelper.getLatestSyncTime("rumember");
                        if (latest_sync_time_rel_mem != null) {
                            Date date = sdf.parse(latest_sync_time_rel_mem);
                            long diff = nowDate.getTime() - date.getTime();
                            time_elapsed_rel_mem = diff / (60 * 1000);
                        }
                        //initiate ru member data sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_rel_mem >= Integer.parseInt(properties.getProperty("rumembers_data_sync_time_interval"))) {
                            // Both this fetch and parseRUMembersData use the "rumember" key, so
                            // the time read here and the state written later refer to the same
                            // row.
                            String sync_time = sync_dbhelper.getLatestSyncTime("rumember");
                            final ServerConnection conn = new ServerConnection("m_get_ru_users_updates_url");
                            conn.setIs_service_call(true);
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseRUMembersData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseRUMembersData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Maintenance staff is stored under the "maintenance_staff" kind and uses
                        // its own interval property.
                        long time_elapsed_staff = 0;
                        String latest_sync_time_staff = sync_dbhelper.getLatestSyncTime("maintenance_staff");
                        if (latest_sync_time_staff != null) {
                            Date date = sdf.parse(latest_sync_time_staff);
                            long diff = nowDate.getTime() - date.getTime();
                            time_elapsed_staff = diff / (60 * 1000);
                        }
                        //initiate staff data sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_staff >= Integer.parseInt(properties.getProperty("staff_data_sync_time_interval"))) {
                            // parseStaffData may download profile images during this fetch, so
                            // this step can take longer than the other table syncs.
                            String sync_time = sync_dbhelper.getLatestSyncTime("maintenance_staff");
                            final ServerConnection conn = new ServerConnection("m_get_maintenance_staff_updates_url");
                            conn.setIs_service_call(true);
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseStaffData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseStaffData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Passes are measured in seconds to match auto_sync_time_intval_for_vis;
                        // for example, 360 seconds elapsed against the default 300 makes the fetch
                        // due.
                        long time_elapsed = 0;
                        String latest_sync_time = sync_dbhelper.getLatestSyncTime("pass");
                        if (latest_sync_time != null) {
                            Date date = sdf.parse(latest_sync_time);
                            long diff = nowDate.getTime() - date.getTime();
                            // Unlike the minute-based kinds, the due test below also needs a
                            // stored time, so a never-synced pass table is fetched only by a
                            // manual sync.
                            time_elapsed = diff / 1000;
                        }
                        //initiate pass data sync if older than the visitor sync interval or on manual sync.
                        if (is_manual_sync || (time_elapsed >= auto_sync_time_intval_for_vis && latest_sync_time != null)) {
                            // The request window runs from seven days before today through today,
                            // both formatted as yyyy-MM-dd, independent of the stored sync time.
                            SimpleDateFormat vdate_sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            Calendar cal = Calendar.getInstance();
                            Date vdateend = Calendar.getInstance().getTime();
                            cal.add(Calendar.DATE, -7);
                            Date vdatestart = cal.getTime();
                            String vstartdate = vdate_sdf.format(vdatestart);
                            String venddate = vdate_sdf.format(vdateend);
                            // Declared final and read again so the value sent matches the one
                            // passed to parsePassData for the insert-or-update choice.
                            final String sync_time = sync_dbhelper.getLatestSyncTime("pass");
                            final ServerConnection conn = new ServerConnection("m_get_passes_url");
                            conn.setIs_service_call(true);
                            conn.addParams("vstartdate", vstartdate);
                            conn.addParams("venddate", venddate);
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parsePassData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parsePassData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Expected visitors share the pass interval in seconds and, like passes,
                        // need a stored time before an automatic fetch can start.
                        long time_elapsed_exp = 0;
                        String latest_sync_time_exp = sync_dbhelper.getLatestSyncTime("exp_visitor");
                        if (latest_sync_time_exp != null) {
                            Date date = sdf.parse(latest_sync_time_exp);
                            long diff = nowDate.getTime() - date.getTime();
                            time_elapsed_exp = diff / 1000;
                        }
                        //initiate expected visitors data sync if older than the visitor sync interval or on manual sync.
                        if (is_manual_sync || (time_elapsed_exp >= auto_sync_time_intval_for_vis && latest_sync_time_exp != null)) {
                            // parseExpVisData replaces the whole expected-visitor table from this
                            // response, even though only changes since last_updated_on are
                            // requested.
                            final ServerConnection conn = new ServerConnection("m_get_expected_visitors_by_community_url");
                            conn.setIs_service_call(true);
                            String sync_time = sync_dbhelper.getLatestSyncTime("exp_visitor");
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseExpVisData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseExpVisData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Service staff elapsed minutes; the property key here ends in "_interval"
                        // without "time", unlike the earlier kinds.
                        long time_elapsed_servicestaff = 0;
                        String latest_sync_time_servicestaff = sync_dbhelper.getLatestSyncTime("service_staff");
                        if (latest_sync_time_servicestaff != null) {
                            Date date = sdf.parse(latest_sync_time_servicestaff);
                            long diff_ms = nowDate.getTime() - date.getTime();
                            time_elapsed_servicestaff = diff_ms / (60 * 1000);
                        }
                        //initiate service staff data sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_servicestaff >= Integer.parseInt(properties.getProperty("service_staff_data_sync_interval"))) {
                            final ServerConnection conn = new ServerConnection("m_get_service_staff_url");
                            conn.setIs_service_call(true);
                            String sync_time = sync_dbhelper.getLatestSyncTime("service_staff");
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseServiceStaffData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseServiceStaffData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // Service staff unit assignments are fetched after service staff, so staff
                        // deletions in parseServiceStaffData have already removed matching
                        // assignments.
                        long time_elapsed_servicestaffRU = 0;
                        String latest_sync_time_servicestaffRU = sync_dbhelper.getLatestSyncTime("service_staff_ru");
                        if (latest_sync_time_servicestaffRU != null) {
                            Date date = sdf.parse(latest_sync_time_servicestaffRU);
                            long diff_ms = nowDate.getTime() - date.getTime();
                            time_elapsed_servicestaffRU = diff_ms / (60 * 1000);
                        }
                        //initiate service staff RU data sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_servicestaffRU >= Integer.parseInt(properties.getProperty("service_staff_ru_data_sync_interval"))) {
                            final ServerConnection conn = new ServerConnection("m_get_service_staff_ru_url");
                            conn.setIs_service_call(true);
                            String sync_time = sync_dbhelper.getLatestSyncTime("service_staff_ru");
                            if (sync_time != null) {
                                conn.addParams("last_updated_on", sync_time);
                            }
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseServiceStaffRUData(response.getAppData(), sync_time);
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseServiceStaffRUData(response.getAppData(), sync_time);
                                }
                            }
                        }

                        // The elapsed time is checked before the package test, so other packages
                        // compute it but never fetch.
                        long time_elapsed_schoolbus = 0;
                        String latest_sync_time_schoolbus = sync_dbhelper.getLatestSyncTime("school_bus");
                        if (latest_sync_time_schoolbus != null) {
                            Date date = sdf.parse(latest_sync_time_schoolbus);
                            long diff_ms = nowDate.getTime() - date.getTime();
                            time_elapsed_schoolbus = diff_ms / (60 * 1000);
                        }
                        //initiate school bus sync if older than the configured interval or on manual sync.
                        if (is_manual_sync || time_elapsed_schoolbus >= Integer.parseInt(properties.getProperty("school_bus_sync_interval"))) {
                            // This package check mirrors the one in the login path, so school bus
                            // rows only exist for that package.
                            if (mContext.getPackageName() != null && mContext.getPackageName().equals("com.cymevo.visitor")) {
                                final ServerConnection conn = new ServerConnection("m_get_all_school_bus_list");
                                conn.setIs_service_call(true);
                                String sync_time = sync_dbhelper.getLatestSyncTime("school_bus");
                                if (sync_time != null) {
                                    conn.addParams("last_updated_on", sync_time);
                                }
                                AppResponseBean response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseSchoolBusData(response.getAppData(), sync_time);
                                } else if (response.getStatusCode() == 401) {
                                    response = conn.getResponse(context);
                                    if (response.getStatusCode() == 200) {
                                        parseSchoolBusData(response.getAppData(), sync_time);
                                    }
                                }
                            }
                        }

                        // Visitor organisations have no interval or timestamp: they are fetched in
                        // full only on a manual sync and parseVisOrgData rebuilds the table.
                        if (is_manual_sync) {
                            final ServerConnection conn = new ServerConnection("m_get_visitor_orgs");
                            conn.setIs_service_call(true);
                            AppResponseBean response = conn.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseVisOrgData(response.getAppData());
                            } else if (response.getStatusCode() == 401) {
                                response = conn.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseVisOrgData(response.getAppData());
                                }
                            }
                        }

                        //Reject hosts of in-process visitors after the configured time limit if their
                        // status is no response / not initiated.
                        long time_elapsed_visit;
                        // Runs on every pass through this branch, after all fetches, so the hosts
                        // checked include any just synced from the server.
                        ACVisitorDataSource acVisitorDataSource1 = ACVisitorDataSource.getInstanceDataSource(context);
                        // Cursor of visitors whose visit is in process; each row's guid leads to
                        // its host rows below.
                        Cursor cursor1 = acVisitorDataSource1.getVisitorsInProcess();
                        if (cursor1 != null) {
                            if (cursor1.getCount() > 0) {
                                // Iterates from the cursor's current position until past the last
                                // row; a visitor with no qualifying hosts still gets a
                                // status-change call with an empty list.
                                while (!cursor1.isAfterLast()) {
                                    // guid is looked up by column name, while the phone number is
                                    // read from column 0 by position.
                                    String guid = cursor1.getString(cursor1.getColumnIndex("guid"));
                                    String visitorPhoneNumber = cursor1.isNull(0) ? null : cursor1.getString(0);
                                    ArrayList<VisitorHostDB> rejectedVisHosts = new ArrayList<>();
                                    // Host rows for one visitor; the checks below read them by
                                    // fixed column position, so the query's column order must not
                                    // change.
                                    Cursor cursor = acVisitorDataSource1.getVisitorHostDetailsByGuid(guid);
                                    if (cursor != null) {
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            while (!cursor.isAfterLast()) {
                                                // With a null timestamp diffMinutes stays 0, so that
                                                // host qualifies only if the limit is 0 or less.
                                                String hostTimeStamp = cursor.isNull(13) ? null : cursor.getString(13);
                                                long diffMinutes = 0;
                                                if (hostTimeStamp != null) {
                                                    Date hostDate = sdf.parse(hostTimeStamp);
                                                    long diff = nowDate.getTime() - hostDate.getTime();
                                                    diffMinutes = diff / (60 * 1000);
                                                }
                                                // A host is rejected only if all hold: at least the
                                                // limit in minutes has passed (for example, 12
                                                // elapsed against 10 qualifies), column 10 is null,
                                                // column 19 is 0, and column 6 reads exactly "no
                                                // response" or "not initiated".
                                                if (diffMinutes >= gk_auto_reject_manual_pass_time_limit
                                                        && cursor.isNull(10) && cursor.getInt(19) == 0
                                                        && !cursor.isNull(6) && (cursor.getString(6).equals("no response") || cursor.getString(6).equals("not initiated"))) {
                                                    // Builds the rejection record: status "rejected",
                                                    // manual status "no response", approver "Security",
                                                    // stamped with the current time in the shared
                                                    // format.
                                                    VisitorHostDB visHost = new VisitorHostDB();
                                                    if (!cursor.isNull(0)) {
                                                        visHost.setHost_id(cursor.getString(0));
                                                    }
                                                    visHost.setHost_status("rejected");
                                                    visHost.setManual_approval_status("no response");
                                                    visHost.setManual_approval_timestamp(sdf.format(new Date()));
                                                    visHost.setHost_approver("Security");
                                                    // A resident-unit id takes precedence; the staff id
                                                    // is copied only when the unit id column is null.
                                                    if (!cursor.isNull(3)) {
                                                        visHost.setRu_id(cursor.getString(3));
                                                    } else if (!cursor.isNull(4)) {
                                                        visHost.setStaff_id(cursor.getString(4));
                                                    }
                                                    // Marked unread (0), unlike hosts loaded from the
                                                    // server in parsePassData, which are marked read
                                                    // (1).
                                                    visHost.setIs_pass_host_status_read(0);
                                                    rejectedVisHosts.add(visHost);
                                                }
                                                cursor.moveToNext();
                                            }
                                        }
                                    }
                                    cursor.close();
                                    // Receives every rejected host of this visitor together in one
                                    // call and applies the status change.
                                    new VisitorHostStatusChangeComp(context, visitorPhoneNumber, guid, rejectedVisHosts).updateVisitorHost();
                                    cursor1.moveToNext();
                                }
                            }
                        }
                        // Reached only when the in-process cursor was obtained; it is closed after
                        // all visitors are processed.
                        cursor1.close();
                    } else {
                        throw new InvalidLoginCredentials("Synchronization failed due to invalid login credentials");
                    }
                }
            }
            // Set only if every due step finished without a caught exception, including the case
            // where nothing was due.
            expMsg = context.getString(R.string.sync_completed_label);
        } catch (NotAuthorizedException e) {
            Log.d("SynchronizingData", e.getMessage(), e);
            // ACHelper builds the unauthorised-access text from the exception itself rather than
            // from a fixed string.
            expMsg = new ACHelper().getNotAuthorizedMsg(e,context);
        } catch (ServerSystemException e) {
            Log.d("SynchronizingData", e.getMessage(), e);
            expMsg = context.getString(R.string.systemErrorMessage);
        } catch (NoNetworkConnException e) {
            Log.d("SynchronizingData", e.getMessage(), e);
            expMsg = context.getString(R.string.noNetworkConnection);
        }catch (JSONException e) {
            Log.d("SynchronizingData", e.getMessage(), e);
            expMsg = context.getString(R.string.systemErrorMessage);
        }catch (ParseException e) {
            Log.d("SynchronizingData", e.getMessage(), e);
            expMsg = context.getString(R.string.systemErrorMessage);
        }catch (InvalidLoginCredentials e) {
            Log.d("SynchronizingData", e.getMessage(), e);
            // The InvalidLoginCredentials thrown above carries its own message, so that sentence
            // is shown as is.
            expMsg = e.getMessage();
        }
        // Storage cleanup runs after the sync whether or not it succeeded, and only when
        // ACCheckSDCard reports external storage present.
        ACCheckSDCard acCheckSDCard = new ACCheckSDCard(context);
        if (acCheckSDCard.isCardPresent()) {
            // When space is low, one file is removed per run; repeated runs trim the folder one
            // file at a time.
            boolean check = checkAvailableDiskSpace();
            if (check) {
                delOldestFileInResizeFolder();
            }
        }
        // Replaces the spinning progress with the outcome text under the same notification id.
        if(is_manual_sync) {
            mBuilder.setContentText(expMsg);
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
        }
        return Result.success();
    }

    /**
     * Upserts vehicles from "veh_dir" by veh_id, deletes those listed in "veh_del", then records
     * the sync state. A missing array or field throws JSONException. That leaves the sync state
     * unchanged, but any rows already written stay in place.
     */
    private synchronized void parseVehicleData(String response, String sync_time) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date=new Date();
        // current_sync_time is the device clock at parse time, while last_updated_on comes from
        // the server's "sync_time"; both are stored in the sync-state row.
        String current_sync_time = sdf.format(date);
        ACVehiclesDataSource vehiclesDataSource = ACVehiclesDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("veh_dir");
        JSONArray jsonArray1 = jsonObject.getJSONArray("veh_del");
        String last_updated_on = jsonObject.getString("sync_time");
        for(int i = 0;i<jsonArray.length();i++){
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            // checkVehicle decides update versus insert per id, so a vehicle repeated in the array
            // is simply updated again.
            if(vehiclesDataSource.checkVehicle(jsonObject1.getString("veh_id"))) {
                vehiclesDataSource.updateVehicle(jsonObject1.getString("veh_id"),jsonObject1.getString("veh_num"),jsonObject1.getString("veh_model"),jsonObject1.getString("veh_brand"),jsonObject1.getString("veh_stick_num"),jsonObject1.getString("ru_id"),jsonObject1.getString("veh_park_lot_num"));
            }else{
                vehiclesDataSource.insertVehicle(jsonObject1.getString("veh_id"),jsonObject1.getString("veh_num"),jsonObject1.getString("veh_model"),jsonObject1.getString("veh_brand"),jsonObject1.getString("veh_stick_num"),jsonObject1.getString("ru_id"),jsonObject1.getString("veh_park_lot_num"));
            }
        }
        // Deletions run after all upserts, so an id present in both arrays ends up removed.
        for(int i = 0;i<jsonArray1.length();i++){
            JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
            vehiclesDataSource.deleteVehicle(jsonObject1.getString("veh_id"));
        }
        // sync_time is null only when no vehicle row existed in the sync-state store, so the first
        // success inserts it and later ones update it.
        if(sync_time != null){
            sync_dbhelper.updateSyncState("vehicle",current_sync_time,last_updated_on);
        }else{
            sync_dbhelper.insertSyncState("vehicle",current_sync_time,last_updated_on);
        }
    }

    /**
     * Loads each member by user_id and inserts or updates it depending on whether a local row
     * exists and whether the incoming last_up_on is newer. Nullable phone fields become empty
     * strings. Timestamps must parse with the shared pattern or ParseException reaches doWork.
     */
    private synchronized void parseMemberData(String response, String sync_time) throws JSONException, ParseException {
        ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("mem_dir");
        String last_updated_on = jsonObject.getString("sync_time");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = f.format(date);
        for(int i = 0;i<jsonArray.length();i++){
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            // getmember is called once per entry and closed at the end of each iteration.
            Cursor cursor = memberDataSource.getmember(jsonObject1.getString("user_id"));
            Date member_date;
            // On a first sync an entry with no local row is inserted directly; an existing row on
            // a first sync falls to the next branch and is overwritten.
            if (sync_time == null && cursor != null && cursor.getCount() == 0) {
                memberDataSource.insertMember(jsonObject1.getString("user_id"), jsonObject1.getString("full_name"), jsonObject1.getString("prof_img"), jsonObject1.getString("last_up_on"), jsonObject1.isNull("mob_num") ? "" : jsonObject1.getString("mob_num"), jsonObject1.isNull("alt_cont_num") ? "" : jsonObject1.getString("alt_cont_num"), jsonObject1.isNull("alt_cont_num_one") ? "" : jsonObject1.getString("alt_cont_num_one"), jsonObject1.isNull("alt_cont_num_two") ? "" : jsonObject1.getString("alt_cont_num_two"), jsonObject1.getString("prof_img_full_path"), jsonObject1.getString("pin_number"));
            } else if (cursor != null && cursor.getCount() > 0) {
                // Column 3 holds the member's stored last_up_on and is compared as a date against
                // the incoming value.
                String cursor_dt = cursor.getString(3);
                member_date = f.parse(cursor_dt);
                Date upt_on_date = f.parse(jsonObject1.getString("last_up_on"));
                // after() is strict, so equal timestamps such as 10:00:00 against 10:00:00 skip
                // the update; on a first sync (null sync_time) the row is updated regardless.
                if (upt_on_date.after(member_date) || sync_time == null) {
                    memberDataSource.updateMemberInfo(jsonObject1.getString("user_id"), jsonObject1.getString("full_name"), jsonObject1.getString("prof_img"), jsonObject1.getString("last_up_on"), jsonObject1.isNull("mob_num") ? "" : jsonObject1.getString("mob_num"), jsonObject1.isNull("alt_cont_num") ? "" : jsonObject1.getString("alt_cont_num"), jsonObject1.isNull("alt_cont_num_one") ? "" : jsonObject1.getString("alt_cont_num_one"), jsonObject1.isNull("alt_cont_num_two") ? "" : jsonObject1.getString("alt_cont_num_two"), jsonObject1.getString("prof_img_full_path"), jsonObject1.getString("pin_number"));
                }
            } else {
                // Reached when the cursor is null, or on an incremental sync when no local row
                // exists.
                memberDataSource.insertMember(jsonObject1.getString("user_id"), jsonObject1.getString("full_name"), jsonObject1.getString("prof_img"), jsonObject1.getString("last_up_on"), jsonObject1.isNull("mob_num") ? "" : jsonObject1.getString("mob_num"), jsonObject1.isNull("alt_cont_num") ? "" : jsonObject1.getString("alt_cont_num"), jsonObject1.isNull("alt_cont_num_one") ? "" : jsonObject1.getString("alt_cont_num_one"), jsonObject1.isNull("alt_cont_num_two") ? "" : jsonObject1.getString("alt_cont_num_two"), jsonObject1.getString("prof_img_full_path"), jsonObject1.getString("pin_number"));
            }
            cursor.close();
        }
        // Like the other parsers, the sync state is written only after every entry has been
        // processed.
        if (sync_time != null) {
            sync_dbhelper.updateSyncState("member", current_sync_time,last_updated_on);
        } else {
            sync_dbhelper.insertSyncState("member", current_sync_time,last_updated_on);
        }
    }

    /**
     * Two modes. With an image name it downloads that one encrypted image if its "enc_" file is
     * missing, returning true when the file exists or the download succeeded. With a null name it
     * walks the table chosen by type (1 members, 2 service staff, 3 maintenance staff, 4 school
     * buses), downloads each missing image, and returns false.
     */
    private boolean updateMemberImage(String img, String img_url, int type){
        boolean return_bool = false;
        File directory = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),context.getString(R.string.directory_on_sd_card));
        File file;
        // If the picture directory cannot be created, nothing is downloaded and false is returned.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return_bool = false;
                return return_bool;
            }
        }
        // The "enc_" prefix matches the name getImageBitmap writes, so an existing encrypted copy
        // counts as already downloaded.
        if(img != null){
            file = new File(directory.getPath() + File.separator + "enc_" + img);
            if (!file.exists()) {
                return_bool = getImageBitmap(img, img_url);
            } else {
                return_bool = true;
            }
        }else{
            // Types 1 to 3 differ only in the data source and the column positions of the image
            // name and URL; any other type apart from 4 does nothing.
            if(type==1) {
                Cursor cursor1 = ACMemberDataSource.getInstanceDataSource(context).getmembers();
                if (cursor1 != null) {
                    if (cursor1.getCount() > 0) {
                        while (!cursor1.isAfterLast()) {
                            String img_name = cursor1.getString(2);
                            String img_url1 = cursor1.getString(8);
                            file = new File(directory.getPath() + File.separator + "enc_" + img_name);
                            if (!file.exists()) {
                                getImageBitmap(img_name, img_url1);
                            }
                            cursor1.moveToNext();
                        }
                    }
                    cursor1.close();
                }
            }
            else if(type==2){
                // Service staff rows keep the image name in column 9 and the URL in column 8, the
                // reverse of member rows.
                Cursor cursor1 = ACServiceStaffDataSource.getInstanceDataSource(context).getServiceStaffMembers();
                if (cursor1 != null) {
                    if (cursor1.getCount() > 0) {
                        while (!cursor1.isAfterLast()) {
                            String img_name = cursor1.getString(9);
                            String img_url1 = cursor1.getString(8);
                            file = new File(directory.getPath() + File.separator + "enc_" + img_name);
                            if (!file.exists()) {
                                getImageBitmap(img_name, img_url1);
                            }
                            cursor1.moveToNext();
                        }
                    }
                    cursor1.close();
                }
            }
            else if(type==3){
                // Maintenance staff rows keep the name in column 6 and the URL in column 7.
                Cursor cursor1 = ACStaffDataSource.getInstanceDataSource(context).getMaintStaffMembers();
                if (cursor1 != null) {
                    if (cursor1.getCount() > 0) {
                        while (!cursor1.isAfterLast()) {
                            String img_name = cursor1.getString(6);
                            String img_url1 = cursor1.getString(7);
                            file = new File(directory.getPath() + File.separator + "enc_" + img_name);
                            if (!file.exists()) {
                                getImageBitmap(img_name, img_url1);
                            }
                            cursor1.moveToNext();
                        }
                    }
                    cursor1.close();
                }
            }
            else if(type==4){
                // School bus images are stored unencrypted under the URL's last path segment, so
                // getSchoolbusImage does its own existence check instead of the "enc_" test.
                Cursor school_bus_cursor = ACSchoolBusDataSource.getInstanceDataSource(context).getSchoolBuses();
                if (school_bus_cursor != null) {
                    if (school_bus_cursor.getCount() > 0) {
                        while (!school_bus_cursor.isAfterLast()) {
                            getSchoolbusImage(null, school_bus_cursor.getString(5));
                            school_bus_cursor.moveToNext();
                        }
                    }
                }
                school_bus_cursor.close();
            }
        }
        // In sweep mode return_bool is never changed, so callers get false.
        return return_bool;
    }

    /**
     * Downloads one image and stores it encrypted as "enc_" plus the given name. The bitmap is
     * re-encoded to PNG, encrypted with AES under a key ACHelper derives from the device's
     * ANDROID_ID, written out and announced to the media scanner. Returns true only if the file
     * was written; a non-200 reply, an undecodable image or any caught exception gives false.
     */
    private Boolean getImageBitmap(String img, String img_url) {
        Boolean bn_value = false;
        File directory = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),context.getString(R.string.directory_on_sd_card));
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            String fname = directory.getPath() + File.separator + img;
            /* Downloading the image*/
            URL url = new URL(img_url);
            // Redirects are followed, so the stored image may come from a different host than
            // img_url.
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.connect();
            int response = conn.getResponseCode();
            // Any status other than 200 leaves the stream null and the method returns false
            // without writing.
            if (response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
            if (is != null) {
                /*encrypting the image*/
                String device_id = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The key depends on this device's ANDROID_ID, so the written files can only be
                // decrypted with the same derived key on this device.
                ACHelper helperMethods = new ACHelper();
                String crypKey = helperMethods.getCrypKey(device_id);
                byte[] cryptkey = crypKey.getBytes();
                // AES accepts only 16, 24 or 32 byte keys; any other length makes init throw
                // InvalidKeyException, which is caught and logged.
                SecretKeySpec skeySpec = new SecretKeySpec(cryptkey,"AES/CBC/PKCS5Padding");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                // decodeStream returns null for data that is not a decodable image; nothing is
                // written in that case.
                Bitmap finalBitmap = BitmapFactory.decodeStream(is);
                if (finalBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect; the re-encode
                    // normalises every source format to PNG before encryption.
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    /*Writing the image to the directory*/
                    File mypath = new File(directory.getPath(), "enc_" + img);
                    // The whole encrypted payload is produced by doFinal and written in one call;
                    // the finally block closes the file even if the write fails.
                    FileOutputStream fos = new FileOutputStream(mypath);
                    try {
                        fos.write(cipher.doFinal(baos.toByteArray()));
                    } finally {
                        fos.close();
                    }
                    bn_value = true;
                }
                /* Scanning the file to the gallery*/
                if (bn_value)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ACHelper.getFileUri(context, (new File(directory.getPath() + File.separator + "enc_" + img).getAbsolutePath()))));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(),e);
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
            // Closes both the stream and the connection whether the download succeeded, failed or
            // threw.
            ACHelper.closeQuietly(is, conn);
        }
        return bn_value;
    }

    /**
     * Applies resident-unit membership changes keyed by the (ru_id, user_id) pair: action 0
     * inserts the pair if absent or updates its status, residency status and relation type; action
     * 1 deletes the pair if present. Other action values are ignored. The sync state is recorded
     * after the loop.
     */
    private synchronized void parseRUMembersData(String response, String sync_time) throws JSONException {
        ACRUMemberDataSource rUMemberDataSource = ACRUMemberDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("mem_dir");
        String last_updated_on = jsonObject.getString("sync_time");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = f.format(date);

        for(int i = 0;i<jsonArray.length();i++){
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            // Both branches under action 0 end as insert-if-absent, update-if-present; the first
            // branch only saves a second lookup on a first sync.
            if(jsonObject1.getInt("action") == 0){
                if(sync_time == null && !rUMemberDataSource.checkRUMemberAssociation(jsonObject1.getString("ru_id"),jsonObject1.getString("user_id"))){
                    rUMemberDataSource.insertRUMember(jsonObject1.getString("status"),jsonObject1.getString("ru_id"),jsonObject1.getString("user_id"),jsonObject1.getInt("res_status"),jsonObject1.getString("rel_type"));
                }else{
                    // Reached on incremental syncs, and on a first sync when the pair already
                    // exists, which is then updated.
                    boolean ru_exists = rUMemberDataSource.checkRUMemberAssociation(jsonObject1.getString("ru_id"),jsonObject1.getString("user_id"));
                    if(!ru_exists){
                        rUMemberDataSource.insertRUMember(jsonObject1.getString("status"),jsonObject1.getString("ru_id"),jsonObject1.getString("user_id"),jsonObject1.getInt("res_status"),jsonObject1.getString("rel_type"));
                    }else{
                        rUMemberDataSource.update_ru_member_association(jsonObject1.getString("ru_id"),jsonObject1.getString("user_id"),jsonObject1.getString("status"),jsonObject1.getInt("res_status"),jsonObject1.getString("rel_type"));
                    }
                }
            }
            // Checked separately rather than with else, but an entry cannot match both 0 and 1, so
            // at most one action runs per entry.
            if(jsonObject1.getInt("action") == 1){
                String ru_id = jsonObject1.getString("ru_id");
                String user_id = jsonObject1.getString("user_id");
                boolean ru_exists = rUMemberDataSource.checkRUMemberAssociation(ru_id,user_id);
                if(ru_exists) {
                    rUMemberDataSource.delete_ru_member_association(ru_id,user_id);
                }
            }
        }
        // The "rumember" key matches the one doWork reads, so the next run measures its interval
        // from this write.
        if (sync_time != null) {
            sync_dbhelper.updateSyncState("rumember", current_sync_time,last_updated_on);
        } else {
            sync_dbhelper.insertSyncState("rumember", current_sync_time,last_updated_on);
        }
    }

    /**
     * Upserts maintenance staff from "staff_dir" by staff_user_id and, for staff new on an
     * incremental sync, adds a member row too. Action 1 deletes by user_id. After recording sync
     * state, it sweeps type 3 images unless the image download service is already running.
     */
    private synchronized void parseStaffData(String response, String sync_time) throws JSONException {
        ACStaffDataSource staffDataSource = ACStaffDataSource.getInstanceDataSource(context);
        ACMemberDataSource memberDataSource = ACMemberDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("staff_dir");
        String last_updated_on = jsonObject.getString("sync_time");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = f.format(date);
        for(int i = 0;i<jsonArray.length();i++) {
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            if(jsonObject1.getInt("action") == 0){
                // On a first sync rows take the server's image fields directly and no per-row
                // download is attempted; the sweep at the end fetches the missing files.
                if(sync_time == null){
                    boolean staff_exix = staffDataSource.staff_checkRow(jsonObject1.getString("staff_user_id"));
                    if(staff_exix){
                        staffDataSource.staff_updateRow(jsonObject1.getString("full_name"),jsonObject1.getString("staff_role_name"),jsonObject1.getString("email"),jsonObject1.getString("mobile_phone"),jsonObject1.getString("staff_user_id"),jsonObject1.getString("status"),jsonObject1.getString("prof_img"),jsonObject1.getString("prof_img_full_path"),jsonObject1.getString("staff_id"),jsonObject1.getString("pin"),jsonObject1.getString("vaccine_dose_count"));
                    }else{
                        staffDataSource.staff_insertRow(jsonObject1.getString("full_name"),jsonObject1.getString("staff_role_name"),jsonObject1.getString("email"),jsonObject1.getString("mobile_phone"),jsonObject1.getString("staff_user_id"),jsonObject1.getString("status"),jsonObject1.getString("prof_img"),jsonObject1.getString("prof_img_full_path"),jsonObject1.getString("staff_id"),jsonObject1.getString("pin"),jsonObject1.getString("vaccine_dose_count"));
                    }
                }else {
                    // For an existing staff row on an incremental sync, the server image is used
                    // only if its encrypted file exists or downloads now; otherwise the stored
                    // name and URL are kept.
                    boolean staff_exix = staffDataSource.staff_checkRow(jsonObject1.getString("staff_user_id"));
                    if (staff_exix) {
                        // The cursor supplies the fallback image columns 6 and 7 when the download
                        // fails.
                        Cursor cursor = staffDataSource.getStaff(jsonObject1.getString("staff_user_id"));
                        String prof_img="";
                        String prof_img_full_path="";
                        // Type 3 with a real name downloads only this one image, not the whole
                        // table.
                        boolean img_downloded = updateMemberImage(jsonObject1.getString("prof_img"), jsonObject1.getString("prof_img_full_path"),3);
                        if(img_downloded){
                            prof_img = jsonObject1.getString("prof_img");
                            prof_img_full_path = jsonObject1.getString("prof_img_full_path");
                        }else{
                            prof_img_full_path = cursor.getString(7);
                            prof_img = cursor.getString(6);
                        }
                        staffDataSource.staff_updateRow(jsonObject1.getString("full_name"),jsonObject1.getString("staff_role_name"),jsonObject1.getString("email"),jsonObject1.getString("mobile_phone"),jsonObject1.getString("staff_user_id"),jsonObject1.getString("status"),prof_img,prof_img_full_path,jsonObject1.getString("staff_id"),jsonObject1.getString("pin"),jsonObject1.getString("vaccine_dose_count"));
                        cursor.close();
                    } else {
                        // A staff member first seen on an incremental sync is written to both the
                        // staff and member tables, using prof_last_up_on and pin for the member
                        // row.
                        staffDataSource.staff_insertRow(jsonObject1.getString("full_name"), jsonObject1.getString("staff_role_name"), jsonObject1.getString("email"), jsonObject1.getString("mobile_phone"), jsonObject1.getString("staff_user_id"), jsonObject1.getString("status"), jsonObject1.getString("prof_img"), jsonObject1.getString("prof_img_full_path"), jsonObject1.getString("staff_id"), jsonObject1.getString("pin"), jsonObject1.getString("vaccine_dose_count"));
                        memberDataSource.insertMember(jsonObject1.getString("staff_user_id"), jsonObject1.getString("full_name"), jsonObject1.getString("prof_img"), jsonObject1.getString("prof_last_up_on"), jsonObject1.isNull("mob_num") ? "" : jsonObject1.getString("mob_num"), jsonObject1.isNull("alt_cont_num") ? "" : jsonObject1.getString("alt_cont_num"), jsonObject1.isNull("alt_cont_num_one") ? "" : jsonObject1.getString("alt_cont_num_one"), jsonObject1.isNull("alt_cont_num_two") ? "" : jsonObject1.getString("alt_cont_num_two"), jsonObject1.getString("prof_img_full_path"), jsonObject1.getString("pin"));
                    }
                }
            }
            // Deletion uses the "user_id" field while upserts key on "staff_user_id", so the
            // server must send the id under that name for removals.
            if(jsonObject1.getInt("action") == 1){
                String user_id = jsonObject1.getString("user_id");
                boolean staff_exix = staffDataSource.staff_checkRow(user_id);
                if(staff_exix){
                    staffDataSource.staff_deleteRow(user_id);
                }
            }
        }
        if (sync_time != null) {
            sync_dbhelper.updateSyncState("maintenance_staff", current_sync_time,last_updated_on);
        } else {
            sync_dbhelper.insertSyncState("maintenance_staff", current_sync_time,last_updated_on);
        }
        //Download the images only if ImagesDownloadService is not running
        boolean is_running = isImgDataSyncServiceRunning();
        // Skipped while the image download service runs, leaving missing files to that service.
        if (!is_running) {
            updateMemberImage(null, null, 3);
        }
    }

    /**
     * Inserts passes not yet stored, together with their host rows, and for passes already stored
     * updates only exit and cancellation fields. The sync state is recorded afterwards.
     * "visitor_passes" is an object keyed by pass, not an array; if it is absent, empty or not an
     * object, no pass is touched but the sync state is still written.
     */
    private synchronized void parsePassData(String response, String sync_time) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = sdf.format(date);

        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        // optJSONObject returns null instead of throwing when the key is missing or holds another
        // type.
        JSONObject visitor_passes = jsonObject.optJSONObject("visitor_passes");
        if(visitor_passes != null && visitor_passes.length() != 0) {
            // Each key maps to one pass object; key order follows the JSON object and has no
            // meaning here.
            Iterator<String> iter = visitor_passes.keys();
            while (iter.hasNext()) {
                String passkey = iter.next();
                JSONObject jsonObject1 = visitor_passes.getJSONObject(passkey);
                String guid = jsonObject1.getString("guid");
                // Nullable server fields are mapped to empty strings (or 0 for expected_duration)
                // so the constructor never receives JSON null.
                VisitorPass visitorPass = new VisitorPass(
                        jsonObject1.getInt("gate_pass_id"),
                        jsonObject1.getString("pass_number"),
                        jsonObject1.getString("visit_date_time"),
                        jsonObject1.getString("in_date_time"),
                        jsonObject1.isNull("organization") ? "" : jsonObject1.getString("organization"),
                        jsonObject1.getString("visitor_name"),
                        jsonObject1.getInt("number_of_visitors"),
                        jsonObject1.isNull("visitor_phone") ? "" : jsonObject1.getString("visitor_phone"),
                        jsonObject1.isNull("vehicle_number") ? "" : jsonObject1.getString("vehicle_number"),
                        "", "", "",
                        jsonObject1.isNull("expected_duration") ? 0 : jsonObject1.getInt("expected_duration"),
                        jsonObject1.getString("duration_unit"),
                        jsonObject1.isNull("visit_type") ? "" : jsonObject1.getString("visit_type"),
                        jsonObject1.isNull("purpose") ? "" : jsonObject1.getString("purpose"),
                        jsonObject1.isNull("entry_gate") ? "" : jsonObject1.getString("entry_gate"),
                        jsonObject1.isNull("exit_gate") ? "" : jsonObject1.getString("exit_gate"),
                        "",jsonObject1.isNull("visitor_image") ? "" : jsonObject1.getString("visitor_image"),
                        jsonObject1.getString("pass_issued_date"),
                        jsonObject1.isNull("out_date_time") ? "" : jsonObject1.getString("out_date_time"),
                        jsonObject1.getInt("community_id"),
                        jsonObject1.isNull("cancellation_reason") ? "" : jsonObject1.getString("cancellation_reason"),
                        jsonObject1.isNull("cancelled_date") ? "" : jsonObject1.getString("cancelled_date"),
                        jsonObject1.isNull("cancelled_by") ? "" : jsonObject1.getString("cancelled_by"),
                        jsonObject1.getString("created_by"),
                        jsonObject1.getString("created_on"),
                        jsonObject1.getString("last_updated_by"),
                        jsonObject1.getString("last_updated_on"),
                        jsonObject1.getString("verification_status"),
                        jsonObject1.isNull("verification_code") ? "" : jsonObject1.getString("verification_code"),
                        "yes", jsonObject1.getString("guid"),
                        jsonObject1.getString("source"));
                // Required fields read with getString throw JSONException if missing, which ends
                // this parse before the sync state is written.
                visitorPass.setPass_status(jsonObject1.getString("pass_status"));
                visitorPass.setVis_img_base_url(jsonObject1.getString("visitor_image_base_url"));
                visitorPass.setVisitor_parking_lot_id(jsonObject1.isNull("visitor_parking_lot_id") ? "" : jsonObject1.getString("visitor_parking_lot_id"));
                visitorPass.setVisitor_parking_lot_name(jsonObject1.isNull("parking_lot_num") ? "" : jsonObject1.getString("parking_lot_num"));
                visitorPass.setVis_body_temp(jsonObject1.isNull("body_temp") ? "" : jsonObject1.getString("body_temp"));
                visitorPass.setVis_body_temp_units(jsonObject1.isNull("temp_unit") ? "" : jsonObject1.getString("temp_unit"));
                visitorPass.setVis_has_mask(jsonObject1.isNull("has_mask") ? "" : jsonObject1.getString("has_mask"));
                visitorPass.setVis_has_gloves(jsonObject1.isNull("has_gloves") ? "" : jsonObject1.getString("has_gloves"));
                visitorPass.setAccess_card(jsonObject1.isNull("access_card") ? "" : jsonObject1.getString("access_card"));
                visitorPass.setOximeter_read(jsonObject1.isNull("oximeter_reading") ? "" : jsonObject1.getString("oximeter_reading"));
                //check pass existing or not
                Cursor cursor = visitorDataSource.getVisByGuid(jsonObject1.getString("guid"));
                // The count is taken and the cursor closed before any write, so the branch
                // decision uses the state before this pass is inserted.
                int count = cursor.getCount();
                cursor.close();
                if (count == 0) {
                    // Passes from the server are inserted with the flag value 1.
                    visitorDataSource.insertVisitorPass(visitorPass, 1);
                    // host_details is required for a new pass; a missing array throws after the
                    // pass row has been inserted.
                    JSONArray host_details_arr = jsonObject1.getJSONArray("host_details");
                    for (int k = 0; k < host_details_arr.length(); k++) {
                        JSONObject hostObject = host_details_arr.getJSONObject(k);
                        VisitorHost visitorHost = new VisitorHost();
                        visitorHost.setHost_id(hostObject.getString("host_id"));
                        // Every host row is linked to the pass through the pass guid as well as
                        // the gate_pass_id from the host object.
                        visitorHost.setGu_id(guid);
                        visitorHost.setGate_pass_id(hostObject.getString("gate_pass_id"));
                        if (!hostObject.isNull("ru_id")) {
                            visitorHost.setRu_id(hostObject.getString("ru_id"));
                        }
                        if (!hostObject.isNull("staff_id")) {
                            visitorHost.setStaff_id(hostObject.getString("staff_id"));
                        }
                        if (!hostObject.isNull("to_meet")) {
                            visitorHost.setTo_meet(hostObject.getString("to_meet"));
                        }
                        visitorHost.setPn_approval_status(hostObject.getString("push_notification_approval_status"));
                        if (!hostObject.isNull("push_approval_initiated_timestamp")) {
                            visitorHost.setPn_initiated_timestamp(hostObject.getString("push_approval_initiated_timestamp"));
                        }
                        if (!hostObject.isNull("push_approval_decision_timestamp")) {
                            visitorHost.setPn_approval_decision_timestamp(hostObject.getString("push_approval_decision_timestamp"));
                        }
                        if (!hostObject.isNull("push_responded_by_user_id")) {
                            visitorHost.setPn_responded_by_user_id(hostObject.getString("push_responded_by_user_id"));
                        }
                        if (!hostObject.isNull("manual_approval_status")) {
                            visitorHost.setManual_approval_status(hostObject.getString("manual_approval_status"));
                        }
                        if (!hostObject.isNull("manual_approval_timestamp")) {
                            visitorHost.setManual_approval_timestamp(hostObject.getString("manual_approval_timestamp"));
                        }
                        if (!hostObject.isNull("host_status")) {
                            visitorHost.setHost_status(hostObject.getString("host_status"));
                        }
                        if (!hostObject.isNull("inserted_on")) {
                            visitorHost.setInserted_on(hostObject.getString("inserted_on"));
                        }
                        if (!hostObject.isNull("community_id")) {
                            visitorHost.setCommunity_id(hostObject.getString("community_id"));
                        }
                        if (!hostObject.isNull("inserted_by")) {
                            visitorHost.setInserted_by(hostObject.getString("inserted_by"));
                        }
                        if (!hostObject.isNull("updated_on")) {
                            visitorHost.setUpdated_on(hostObject.getString("updated_on"));
                        }
                        if (!hostObject.isNull("updated_by")) {
                            visitorHost.setUpdated_by(hostObject.getString("updated_by"));
                        }
                        if (!hostObject.isNull("host_approved_by")) {
                            visitorHost.setHost_approver(hostObject.getString("host_approved_by"));
                        }
                        // When a host came from an intimation, the matching expected-visitor row
                        // is deleted because that visitor now has a pass.
                        if (!hostObject.isNull("intimation_guid")) {
                            String intimation_guid = hostObject.getString("intimation_guid");
                            boolean exists = visitorDataSource.checkExpVisCountByGuid(intimation_guid);
                            if (exists) {
                                visitorDataSource.deleteExpectedVisitor(intimation_guid);
                            }
                        }
                        // Server-loaded hosts are marked read (1), while hosts rejected locally in
                        // doWork are marked unread (0).
                        visitorHost.setIs_pass_host_status_read(1);
                        visitorDataSource.insertVisitorHost(visitorHost);
                    }
                } else {
                    // For a pass already stored, only the exit time, exit gate and cancellation
                    // reason, author and date are refreshed; other fields keep their local values.
                    visitorDataSource.updatePassData(jsonObject1.getString("guid"),
                            jsonObject1.isNull("out_date_time") ? "" : jsonObject1.getString("out_date_time"),
                            jsonObject1.isNull("exit_gate") ? "" : jsonObject1.getString("exit_gate"),
                            jsonObject1.isNull("cancellation_reason") ? "" : jsonObject1.getString("cancellation_reason"),
                            jsonObject1.isNull("cancelled_by") ? "" : jsonObject1.getString("cancelled_by"),
                            jsonObject1.isNull("cancelled_date") ? "" : jsonObject1.getString("cancelled_date"));
                }
            }
        }
        // Read after the loop, so a response missing "sync_time" throws only after all passes have
        // been written, and the stored sync time stays unchanged.
        String last_updated_on = jsonObject.getString("sync_time");
        if(sync_time != null){
            sync_dbhelper.updateSyncState("pass",current_sync_time,last_updated_on);
        }else{
            sync_dbhelper.insertSyncState("pass",current_sync_time,last_updated_on);
        }
    }

    /**
     * Rebuilds the expected-visitor table from the "visitors" array. All entries are turned into
     * objects first, then the table is cleared and each one is inserted. An empty array clears the
     * table, and a malformed entry throws before anything is cleared.
     */
    private synchronized void parseExpVisData(String response, String sync_time) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = sdf.format(date);

        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("visitors");
        String last_updated_on = jsonObject.getString("sync_time");
        // An empty array still clears the table in the else branch, so a response with no visitors
        // empties local data.
        if(jsonArray.length() != 0){
            // Buffering all entries first lets a JSONException on any entry end the method before
            // clearData runs.
            ArrayList<ExpectedVisitor> expectedVisitors = new ArrayList<>();
            for(int i = 0;i < jsonArray.length(); i++){
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                // vis_vehicle and vis_org become empty strings when they are missing, empty or
                // JSON null.
                ExpectedVisitor expectedVisitor = new ExpectedVisitor(jsonObject1.getString("name"),
                        jsonObject1.isNull("vis_phone") ? "" : jsonObject1.getString("vis_phone"),
                        jsonObject1.getString("vis_flat"),
                        jsonObject1.isNull("to_meet") ? "" : jsonObject1.getString("to_meet"),
                        jsonObject1.isNull("ver_code") ? "" : jsonObject1.getString("ver_code"),
                        jsonObject1.getString("exp_guid"),
                        jsonObject1.optString("vis_vehicle").isEmpty() || jsonObject1.isNull("vis_vehicle") ? "" : jsonObject1.optString("vis_vehicle"),
                        jsonObject1.optString("vis_org").isEmpty() || jsonObject1.isNull("vis_org") ? "" : jsonObject1.optString("vis_org"));
                // visit_date and created_by_name are required; approval window fields default to
                // empty strings when null.
                expectedVisitor.setVisit_date(jsonObject1.getString("visit_date"));
                expectedVisitor.setVisitor_type(jsonObject1.isNull("visitor_type") ? "" : jsonObject1.getString("visitor_type"));
                expectedVisitor.setApproval_start_datetime(jsonObject1.isNull("approved_start_datetime") ? "" : jsonObject1.getString("approved_start_datetime"));
                expectedVisitor.setApproval_end_datetime(jsonObject1.isNull("approved_end_datetime") ? "" : jsonObject1.getString("approved_end_datetime"));
                expectedVisitor.setCan_accept_package(jsonObject1.getInt("can_accept_package"));
                expectedVisitor.setCreated_by(jsonObject1.getString("created_by_name"));
                expectedVisitors.add(expectedVisitor);
            }
            // every entry is read before the table is cleared
            visitorDataSource.clearExpectedVisitorsData();
            // The guid lookup after clearing finds only entries inserted earlier in this loop, so
            // a guid repeated in the response is stored once, from its first occurrence.
            for(ExpectedVisitor expectedVisitor : expectedVisitors){
                Cursor cursor = visitorDataSource.getExpectedVisitorByGuid(expectedVisitor.getExp_guid());
                int count = cursor.getCount();
                cursor.close();
                if(count == 0){
                    visitorDataSource.insertExpectedVisitor(expectedVisitor);
                }
            }
        }else{
            // Clearing here as well makes an empty server list mean no expected visitors locally.
            visitorDataSource.clearExpectedVisitorsData();
        }
        if(sync_time != null){
            sync_dbhelper.updateSyncState("exp_visitor",current_sync_time,last_updated_on);
        }else{
            sync_dbhelper.insertSyncState("exp_visitor",current_sync_time,last_updated_on);
        }
    }

    /**
     * Called when WorkManager stops the work early. For a manual sync it ends the progress bar and
     * shows whatever expMsg holds, which is empty unless doWork had already set it.
     */
    @Override
    public void onStopped() {
        if(is_manual_sync) {
            // mBuilder is still null if the stop arrives before doWork built it, so the
            // notification is skipped then.
            if (mBuilder != null) {
                mBuilder.setContentText(expMsg);
                mBuilder.setProgress(0, 0, false);
                mNotifyManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
            }
        }
        super.onStopped();
    }

    /**
     * Upserts service staff from "staff_dir" by ss_id. On incremental syncs an existing row is
     * updated only when the incoming last_up_on is newer, and a new image is downloaded only when
     * the image name changed. Action 1 deletes the staff row and its unit assignments. After
     * recording sync state, missing type 2 images are swept unless the download service runs.
     */
    private synchronized void parseServiceStaffData(String response, String sync_time) throws JSONException, ParseException {
        ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("staff_dir");
        String last_updated_on = jsonObject.getString("sync_time");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = f.format(date);
        for(int i = 0;i < jsonArray.length();i++){
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            if(jsonObject1.getInt("action") == 0){
                // A first sync trusts the server fully: rows are updated or inserted without date
                // comparison or per-row image download.
                if(sync_time == null){
                    if(serviceStaffDataSource.checkServiceStaff(jsonObject1.getString("ss_id"))){
                        serviceStaffDataSource.updateServiceStaffInfo(jsonObject1.getString("ss_id"),jsonObject1.getString("ss_name"),jsonObject1.getString("ss_alias_name"),jsonObject1.getString("last_up_on"),jsonObject1.getString("cont_num"),jsonObject1.getString("status"),jsonObject1.getString("staff_role_name"),jsonObject1.getString("gender"),jsonObject1.getString("prof_img_full_path"),jsonObject1.getString("prof_img"),jsonObject1.getString("ss_id_card_num"),jsonObject1.getString("pin"),jsonObject1.getString("vaccine_dose_count"));
                    }else{
                        serviceStaffDataSource.insertStaff(jsonObject1.getString("ss_id"),jsonObject1.getString("ss_name"),jsonObject1.isNull("ss_alias_name") ? "" : jsonObject1.getString("ss_alias_name"),jsonObject1.getString("last_up_on"),jsonObject1.isNull("cont_num") ? "" : jsonObject1.getString("cont_num"),jsonObject1.getString("status"),jsonObject1.getString("staff_role_name"),jsonObject1.getString("gender"),jsonObject1.getString("prof_img_full_path"),jsonObject1.getString("prof_img"),jsonObject1.getString("ss_id_card_num"),jsonObject1.getString("pin"),jsonObject1.getString("vaccine_dose_count"));
                    }
                }else{
                    // Incremental path: the stored row decides between a date-checked update and
                    // an insert with an immediate image download.
                    Cursor serviceStaffCursor = serviceStaffDataSource.getStaff(jsonObject1.getString("ss_id"));
                    if(serviceStaffCursor != null && serviceStaffCursor.getCount()>0){
                        // Column 7 holds the stored last_up_on; both it and the incoming value
                        // must match the shared pattern or ParseException reaches doWork.
                        String cursor_dt = serviceStaffCursor.getString(7);
                        Date member_date = f.parse(cursor_dt);
                        Date upt_on_date = f.parse(jsonObject1.getString("last_up_on"));
                        // after() is strict, so an entry with the same timestamp as the stored row
                        // changes nothing; the null check is always false on this path because
                        // sync_time is non-null here.
                        if(upt_on_date.after(member_date) || sync_time == null) {
                            String prof_img = "";
                            String prof_img_full_path = "";
                            // Starts true so that an unchanged image name keeps the server's image
                            // fields without downloading.
                            boolean img_downloded = true;
                            // Column 9 holds the stored image name; only a different incoming name
                            // triggers a download.
                            if(!serviceStaffCursor.getString(9).equals(jsonObject1.getString("prof_img"))) {
                                img_downloded = updateMemberImage(jsonObject1.getString("prof_img"), jsonObject1.getString("prof_img_full_path"), 2);
                            }
                            if(img_downloded) {
                                prof_img = jsonObject1.getString("prof_img");
                                prof_img_full_path = jsonObject1.getString("prof_img_full_path");
                            }else{
                                // On a failed download the stored URL (column 8) and name (column
                                // 9) are kept, so the row never points at an image that is not on
                                // disk.
                                prof_img_full_path = serviceStaffCursor.getString(8);
                                prof_img = serviceStaffCursor.getString(9);
                            }
                            serviceStaffDataSource.updateServiceStaffInfo(jsonObject1.getString("ss_id"), jsonObject1.getString("ss_name"), jsonObject1.getString("ss_alias_name"), jsonObject1.getString("last_up_on"), jsonObject1.getString("cont_num"), jsonObject1.getString("status"), jsonObject1.getString("staff_role_name"), jsonObject1.getString("gender"), prof_img_full_path, prof_img, jsonObject1.getString("ss_id_card_num"), jsonObject1.getString("pin"), jsonObject1.getString("vaccine_dose_count"));
                        }
                    }else{
                        // A staff member first seen on an incremental sync is inserted and its
                        // image downloaded immediately.
                        serviceStaffDataSource.insertStaff(jsonObject1.getString("ss_id"),jsonObject1.getString("ss_name"),jsonObject1.getString("ss_alias_name"),jsonObject1.getString("last_up_on"),jsonObject1.isNull("cont_num") ? "" : jsonObject1.getString("cont_num"),jsonObject1.getString("status"),jsonObject1.getString("staff_role_name"),jsonObject1.getString("gender"),jsonObject1.getString("prof_img_full_path"),jsonObject1.getString("prof_img"),jsonObject1.getString("ss_id_card_num"),jsonObject1.getString("pin"),jsonObject1.getString("vaccine_dose_count"));
                        updateMemberImage(jsonObject1.getString("prof_img"), jsonObject1.getString("prof_img_full_path"), 2);
                    }
                    serviceStaffCursor.close();
                }
            }
            if(jsonObject1.getInt("action") == 1){
                String ss_id = jsonObject1.getString("ss_id");
                // Deletion happens only when the staff row exists locally; an unknown id is
                // ignored.
                Cursor serviceStaffCursor = serviceStaffDataSource.getStaff(jsonObject1.getString("ss_id"));
                if (serviceStaffCursor.getCount() > 0) {
                    serviceStaffDataSource.staff_deleteRow(ss_id);
                    // Unit assignments are removed together with the staff row so none are left
                    // pointing at a deleted member.
                    serviceStaffDataSource.service_staff_RU_delete(ss_id);
                }
                serviceStaffCursor.close();
            }
        }
        // Recorded under "service_staff", the key doWork reads for this kind's interval.
        if (sync_time != null) {
            sync_dbhelper.updateSyncState("service_staff", current_sync_time,last_updated_on);
        } else {
            sync_dbhelper.insertSyncState("service_staff", current_sync_time,last_updated_on);
        }
        //Download the images only if ImagesDownloadService is not running
        boolean is_running = isImgDataSyncServiceRunning();
        if (!is_running) {
            updateMemberImage(null, null, 2);
        }
    }

    /**
     * Applies service staff unit assignments keyed by (ss_id, ru_id, st_date): action 0 inserts or
     * updates the assignment, and a null end_date becomes an empty string. Action 1 removes every
     * assignment of that staff member, but only while the staff row itself still exists. The sync
     * state is recorded after the loop.
     */
    private synchronized void parseServiceStaffRUData(String response, String sync_time) throws JSONException {
        ACServiceStaffDataSource serviceStaffDataSource = ACServiceStaffDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("staff_dir");
        String last_updated_on = jsonObject.getString("sync_time");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date date = new Date();
        String current_sync_time = f.format(date);
        for(int i = 0;i < jsonArray.length();i++){
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            if(jsonObject1.getInt("action") == 0){
                // On a first sync an absent assignment is inserted directly; an existing one falls
                // through to the else branch and is updated.
                if(sync_time == null && !serviceStaffDataSource.checkServiceStaffRU(jsonObject1.getString("ss_id"),jsonObject1.getString("ru_id"),jsonObject1.getString("st_date"))) {
                    serviceStaffDataSource.insertStaffRU(jsonObject1.getString("ss_id"), jsonObject1.getString("ru_id"), jsonObject1.getString("ru_name"), jsonObject1.getString("st_date"), jsonObject1.isNull("end_date") ? "" : jsonObject1.getString("end_date"), jsonObject1.getString("last_up_on"));
                }else{
                    boolean staffRUExists = serviceStaffDataSource.checkServiceStaffRU(jsonObject1.getString("ss_id"),jsonObject1.getString("ru_id"),jsonObject1.getString("st_date"));
                    if(staffRUExists){
                        serviceStaffDataSource.updateServiceStaffRU(jsonObject1.getString("ss_id"), jsonObject1.getString("ru_id"), jsonObject1.getString("ru_name"), jsonObject1.getString("st_date"), jsonObject1.isNull("end_date") ? "" : jsonObject1.getString("end_date"), jsonObject1.getString("last_up_on"));
                    }else{
                        serviceStaffDataSource.insertStaffRU(jsonObject1.getString("ss_id"), jsonObject1.getString("ru_id"), jsonObject1.getString("ru_name"), jsonObject1.getString("st_date"), jsonObject1.isNull("end_date") ? "" : jsonObject1.getString("end_date"), jsonObject1.getString("last_up_on"));
                    }
                }
            }
            // If parseServiceStaffData already deleted the staff row, getStaff finds nothing and
            // this step is skipped; that method has already removed the assignments.
            if(jsonObject1.getInt("action") == 1){
                String ss_id = jsonObject1.getString("ss_id");
                Cursor serviceStaffCursor = serviceStaffDataSource.getStaff(jsonObject1.getString("ss_id"));
                if (serviceStaffCursor.getCount() > 0) {
                    // Removal covers all of this staff member's assignments, not only the ru_id
                    // named in the entry.
                    serviceStaffDataSource.service_staff_RU_delete(ss_id);
                }
                serviceStaffCursor.close();
            }
        }
        // Written under "service_staff_ru", matching the key doWork reads.
        if(sync_time != null){
            sync_dbhelper.updateSyncState("service_staff_ru",current_sync_time,last_updated_on);
        }else{
            sync_dbhelper.insertSyncState("service_staff_ru",current_sync_time,last_updated_on);
        }
    }

    /**
     * Reports low space on external storage when at most 1024 MB are free or free space is at most
     * 5% of the total. For example, 3,000 MB free of 64,000 MB gives 4.69%, so it returns true.
     */
    private boolean checkAvailableDiskSpace(){
        boolean clear_resize_folder = false;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable;
        long totalBytes;
        // The long-returning StatFs methods exist from API 18; older versions use the int methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
        } else {
            // Each int is cast to long before multiplying so block size times block count cannot
            // overflow int.
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            totalBytes = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        }
        // Integer division by 1,048,576 (2 to the 20th) truncates to whole megabytes.
        long megAvailable = bytesAvailable / 1048576;
        long megTotalBytes = totalBytes / 1048576;
        // The first test short-circuits, so a total of 0 MB never reaches the division.
        if (megAvailable <= 1024 || (((double) megAvailable / megTotalBytes) * 100 <= 5)) {
            clear_resize_folder = true;
        }
        return clear_resize_folder;
    }

    /**
     * Deletes the single oldest file in the public Pictures/AC_resize folder, skipping any file
     * whose name appears in the protected list. That list holds images of in-process visitors
     * whose pass status is unread and images of unsynced tanker trips.
     */
    private void delOldestFileInResizeFolder(){
        ArrayList<String> visit_imag_list = ACVisitorDataSource.getInstanceDataSource(context).getVisImgListInProcessAndPassStatusNotRead();
        ArrayList<String> trip_imag_list = ACTankerTripDataSource.getInstanceDataSource(context).getTripImgListOfUnsyncTrips();
        // The trip names are appended to the visitor list, which then serves as one protected set.
        visit_imag_list.addAll(trip_imag_list);
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"AC_resize");
        if(directory.exists()) {
            // 0 means no candidate chosen yet; a file whose lastModified returns 0 leaves it at 0,
            // so the next candidate replaces it.
            long oldest_date = 0;
            String oldest_image = null;
            // listFiles returns null on an I/O error or if the path is not a directory; then
            // nothing is deleted.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    File imageFile = new File(f.getPath());
                    if(!visit_imag_list.contains(imageFile.getName())) {
                        // Keeps the file with the smallest lastModified; on a tie the first one
                        // listed stays chosen.
                        if (oldest_date != 0) {
                            if (oldest_date > f.lastModified()) {
                                oldest_date = f.lastModified();
                                oldest_image = f.getPath();
                            }
                        } else {
                            oldest_date = f.lastModified();
                            oldest_image = f.getPath();
                        }
                    }
                }
            }
            // Only one file is removed per call, so freeing more space takes several runs.
            if (oldest_image != null) {
                File oldest_file = new File(oldest_image);
                if (oldest_file.exists()) {
                    File imageFile = new File(oldest_image);
                    if(!visit_imag_list.contains(imageFile.getName())) {
                        oldest_file.delete();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the visitor-organisation table and downloads each logo that is not yet on disk.
     * Logos are saved unencrypted under the last segment of the logo URL.
     */
    private synchronized void parseVisOrgData(String response) throws JSONException {
        ACVisitorDataSource visitorDataSource = ACVisitorDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray visitor_orgs = jsonObject.getJSONArray("visitor_orgs");
        // getString throws JSONException for a missing field, so this pass ends the method before
        // clearVisitorsOrg when any entry is incomplete.
        for(int i = 0;i < visitor_orgs.length();i++){ //every entry must be complete before the table is cleared
            JSONObject jsonObject1 = visitor_orgs.getJSONObject(i);
            jsonObject1.getString("org_id");
            jsonObject1.getString("org_name");
            jsonObject1.getString("org_purpose");
            jsonObject1.getString("org_logo");
        }
        // Clearing first makes the insert loop a full replacement of the organisations.
        visitorDataSource.clearVisitorsOrg();
        for(int i = 0;i < visitor_orgs.length();i++){
            JSONObject jsonObject1 = visitor_orgs.getJSONObject(i);
            VisitorOrg visitorOrg = new VisitorOrg();
            visitorOrg.setOrg_id(jsonObject1.getString("org_id"));
            visitorOrg.setOrg_name(jsonObject1.getString("org_name"));
            visitorOrg.setPurpose_of_visit(jsonObject1.getString("org_purpose"));
            visitorOrg.setOrg_logo(jsonObject1.getString("org_logo"));
            visitorDataSource.insertVisitorOrg(visitorOrg);
            // The file name is the last path segment, so "path/logo.png" yields "logo.png".
            String[] splitStr;
            // A logo value without "/" has no segment to name a file, so no download is attempted
            // for it.
            if(jsonObject1.getString("org_logo").contains("/")){
                splitStr = visitorOrg.getOrg_logo().split("/", 0);
            }else{
                splitStr = null;
            }
            // split with limit 0 drops trailing empty strings, so a URL ending in "/" names the
            // file after the segment before the slash.
            if(splitStr != null && splitStr.length != 0) {
                String img_name = splitStr[splitStr.length - 1];
                File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));
                File file = new File(directory.getPath()+File.separator+img_name);
                // Existing files are kept; a changed logo under the same name is not downloaded
                // again.
                if(!file.exists()){
                    getVisOrgBitmap(img_name,jsonObject1.getString("org_logo"));
                }
            }
        }
    }

    /**
     * Downloads one organisation logo, re-encodes it as PNG and stores it unencrypted under the
     * given name, then asks the media scanner to index it. Returns true only if the file was
     * written; failures are logged and give false.
     */
    private Boolean getVisOrgBitmap(String img, String img_url){
        Boolean bn_value = false;
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),context.getString(R.string.directory_on_sd_card));
        InputStream is = null;
        HttpURLConnection conn = null;
        try{
            String fname = directory.getPath()+File.separator+img;
            /* Downloading the image*/
            URL url = new URL(img_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.connect();
            int response = conn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
            if (is != null) {
                Bitmap finalBitmap;
                finalBitmap = BitmapFactory.decodeStream(is);
                if (finalBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    /*Writing the image to the directory*/
                    File mypath = new File(directory.getPath(), img);
                    // The finally block closes the file even if the write fails; the write then
                    // throws IOException, which is caught below and gives false.
                    FileOutputStream fos = new FileOutputStream(mypath);
                    try {
                        fos.write(baos.toByteArray());
                    } finally {
                        fos.close();
                    }
                    bn_value=true;
                }
                /* Scanning the file to the gallery*/
                if (bn_value)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,ACHelper.getFileUri(context, (new File(directory.getPath()+File.separator+img).getAbsolutePath()))));
            }
        }catch (FileNotFoundException e){
            Log.d(TAG, e.getMessage(),e);
        }catch (IOException e){
            Log.d(TAG, e.getMessage(),e);
        }finally{
            ACHelper.closeQuietly(is, conn);
        }
        return bn_value;
    }

    /**
     * Inner class, so each instance holds a reference to the enclosing worker besides its own
     * context.
     */
    public class AssetsPropertyReader {
        private Context context;
        private Properties properties;
        /**
         * The Properties object is created once per reader, so repeated getProperties calls load
         * into and return the same instance.
         */
        public AssetsPropertyReader(Context context) {
            this.context = context;
            this.properties = new Properties();
        }
        /**
         * Opens the named file from the app's assets and loads it as key/value properties. On an
         * IOException it logs and returns whatever had been loaded, which is empty on a first
         * call.
         */
        public Properties getProperties(String FileName) {
            try {
                AssetManager assetManager = context.getAssets();
                InputStream inputStream = assetManager.open(FileName);
                // Properties.load reads the stream as ISO 8859-1 text in the standard properties
                // format.
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                Log.e("AssetsPropertyReader", e.toString());
            }
            return properties;
        }
    }

    /**
     * Upserts school buses from "school_bus_details" by school_bus_id and downloads the driver
     * image when the download service is not running. Action 1 deletes the bus if it exists. The
     * sync state is recorded after the loop.
     */
    private synchronized void parseSchoolBusData(String response, String sync_time) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date=new Date();
        String current_sync_time = sdf.format(date);
        ACSchoolBusDataSource schoolBusDataSource = ACSchoolBusDataSource.getInstanceDataSource(context);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("school_bus_details");
        String last_updated_on = jsonObject.getString("sync_time");
        for (int i = 0;i<jsonArray.length();i++){
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            SchoolBusListModel schoolBusListModel = new SchoolBusListModel();
            schoolBusListModel.setSchool_bus_id(jsonObject1.getString("school_bus_id"));
            // The model is filled only for action 0; a delete needs just the id.
            if (jsonObject1.getInt("action") == 0) {
                schoolBusListModel.setSchool_name(jsonObject1.getString("school_name"));
                schoolBusListModel.setRoute_number(jsonObject1.getString("route_number"));
                schoolBusListModel.setDriver_name(jsonObject1.getString("driver_name"));
                schoolBusListModel.setContact_number(jsonObject1.getString("contact_number"));
                schoolBusListModel.setProfile_image(jsonObject1.getString("profile_image"));
                // Both branches do the same insert-or-update, so a first sync and an incremental
                // sync treat a bus identically.
                if (sync_time == null) {
                    if (schoolBusDataSource.checkSchoolBus(jsonObject1.getString("school_bus_id"))) {
                        schoolBusDataSource.updateSchoolBus(schoolBusListModel);
                    } else {
                        schoolBusDataSource.insertSchoolBus(schoolBusListModel);
                    }
                } else {
                    if (schoolBusDataSource.checkSchoolBus(jsonObject1.getString("school_bus_id"))) {
                        schoolBusDataSource.updateSchoolBus(schoolBusListModel);
                    } else {
                        schoolBusDataSource.insertSchoolBus(schoolBusListModel);
                    }
                }
                //download the profile image of driver
                if (jsonObject1.getString("profile_image") != null && jsonObject1.getString("profile_image").length() > 0) {
                    //DOWNLOAD THE IMAGE ONLY WHEN THE IMAGE DOWNLOAD SERVICE IS NOT RUNNING
                    boolean is_running = isImgDataSyncServiceRunning();
                    // getSchoolbusImage is called with a null name so it derives the file name
                    // from the URL and skips files already on disk.
                    if (!is_running) {
                        getSchoolbusImage(null, jsonObject1.getString("profile_image"));
                    }
                }

                //school bus has been deleted for this particular school bus entry so remove that bus details from the database.
            } else if (jsonObject1.getInt("action") == 1) {
                // The existence check keeps deletes for unknown ids from doing anything.
                String school_bus_id = jsonObject1.getString("school_bus_id");
                boolean exists = schoolBusDataSource.checkSchoolBus(school_bus_id);
                if (exists) {
                    schoolBusDataSource.deleteSchoolBus(school_bus_id);
                }
            }
        }
        // Written under "school_bus", the key doWork reads for the school bus interval.
        if(sync_time != null){
            sync_dbhelper.updateSyncState("school_bus",current_sync_time,last_updated_on);
        }else{
            sync_dbhelper.insertSyncState("school_bus",current_sync_time,last_updated_on);
        }
    }

    /**
     * Downloads a school bus image and stores it unencrypted, returning true when the file exists
     * or was written. With a null name the name comes from the URL's last path segment, and an
     * existing file returns true without any network call.
     */
    private Boolean getSchoolbusImage(String img, String img_url){
        Boolean isFileSaved = false;
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),context.getString(R.string.directory_on_sd_card));
        InputStream is = null;
        HttpURLConnection conn = null;
        // When a name is given, no existence check is made and the image is always downloaded
        // again.
        if(img == null && img_url != null){
            String[] splitStr;
            // Same last-segment rule as the organisation logos: "path/driver.png" becomes
            // "driver.png".
            if(img_url.contains("/")){
                splitStr = img_url.split("/", 0);
            }else{
                splitStr = null;
            }
            if(splitStr != null && splitStr.length != 0){
                String img_name = splitStr[splitStr.length-1];
                img = img_name;
                File file = new File(directory.getPath()+File.separator+img_name);
                // An existing file counts as success, so repeated sweeps do not download it again.
                if(file.exists()){
                    isFileSaved = true;
                    return isFileSaved;
                }
            }
        }
        // Reached when a name was given or derived but the file is missing; the download then
        // writes it.
        try{
            String fname = directory.getPath()+File.separator+img;
            /* Downloading the image*/
            URL url = new URL(img_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.connect();
            // A non-200 reply leaves the stream null, so nothing is written and false is returned.
            int response = conn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
            // An undecodable body gives a null bitmap and no file, so the method returns false.
            if (is != null) {
                Bitmap finalBitmap;
                finalBitmap = BitmapFactory.decodeStream(is);
                if (finalBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    /*Writing the image to the directory*/
                    File mypath = new File(directory.getPath(), img);
                    FileOutputStream fos = new FileOutputStream(mypath);
                    try {
                        fos.write(baos.toByteArray());
                    } finally {
                        fos.close();
                    }
                    isFileSaved = true;
                }
                /* Scanning the file to the gallery*/
                if (isFileSaved)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,ACHelper.getFileUri(context, (new File(directory.getPath()+File.separator+img).getAbsolutePath()))));
            }
        }catch (FileNotFoundException e){
            Log.d(TAG, e.getMessage(),e);
        }catch (IOException e){
            Log.d(TAG, e.getMessage(),e);
        }finally{
            ACHelper.closeQuietly(is, conn);
        }
        // True only after a successful write or when the file was already present.
        return isFileSaved;
    }

    /**
     * Returns true if a service with this fully qualified class name appears among running
     * services. The parse methods use it to skip their own image downloads while that service
     * works.
     */
    private boolean isImgDataSyncServiceRunning() {
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated, and on Android 8.0 and later it lists only the
        // caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices
                (Integer.MAX_VALUE)) {
            // The comparison is an exact class-name match, so renaming or moving the service class
            // makes this always return false.
            if ("com.cymevo.visitor.ImagesDownloadService".equals(service.service
                    .getClassName())) {
                return true;
            }
        }
        return false;
    }
}
