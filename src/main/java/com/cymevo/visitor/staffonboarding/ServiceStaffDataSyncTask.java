/*
 * Runs as a background service that pulls service staff records and their staff-to-unit links from
 * the server and merges them into the local database, showing a notification while it works.
 * onCreate posts an in-progress notification. onHandleIntent fetches the staff list and then the
 * unit list, each filtered by the last stored sync time for its own key, and passes each JSON
 * reply to its parse method. Each parse method walks the staff_dir array, upserting entries with
 * action 0 and deleting entries with action 1, then records the sync state for its key. onDestroy
 * switches the same notification to a completed label once the worker has finished.
 */
package com.cymevo.visitor.staffonboarding;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACServiceStaffDataSource;
import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, and stops itself
 * when no intents are left, which triggers onDestroy.
 */
public class ServiceStaffDataSyncTask extends IntentService {

    /**
     * Application context, set in onCreate and used by every database, connection and file call;
     * it is null until onCreate runs.
     */
    Context context;
    private static final String TAG = "SS_DataSyncTask";
    /**
     * Holds per-key sync state; the keys service_staff and service_staff_ru are tracked
     * separately.
     */
    ACSyncStateDataSource sync_dbhelper;
    /**
     * Shared by onCreate and onDestroy, so the completion notice replaces the in-progress one
     * instead of adding a second.
     */
    private static final int MY_NOTIFICATION_ID           = 4;
    private Notification     myNotification;
    private NotificationManager notificationManager;
    /**
     * Kept as a field so onDestroy can change only the subtitle and reuse the title set here.
     */
    RemoteViews contentView;
    AppResponseBean response;

    public ServiceStaffDataSyncTask() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        myNotification = ACHelper.getNotification(context);
        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title, getString(R.string.ss_data_sync_title));
        contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.ss_data_sync_in_progress));
        // The progress bar stays hidden, so progress is shown only through the subtitle text.
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);

        Intent notificationIntent = new Intent();
        // Wraps an empty Intent as the notification's tap target; recent Android releases require
        // an explicit mutability flag such as FLAG_IMMUTABLE on every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        myNotification.contentView = contentView;
        myNotification.contentIntent = pendingIntent;

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A null time means this type has never synced, so no filter is sent and the full list
            // is requested; the parse method also uses null to choose its first-sync path and to
            // insert rather than update the sync state.
            String last_sync_time = sync_dbhelper.getLatestSyncTime("service_staff");
            ServerConnection server_conn = new ServerConnection("m_get_service_staff_url");
            server_conn.setIs_service_call(true);
            if(last_sync_time != null)
                server_conn.addParams("last_updated_on", last_sync_time);

            // The status code picks the path: 200 is parsed, 401 is retried once, and any other
            // status is skipped without logging.
            AppResponseBean server_response = server_conn.getResponse(context);
            if (server_response.getStatusCode() == 200) {
                String response_data = server_response.getAppData();
                parseServiceStaffData(response_data, last_sync_time);
            } else if(server_response.getStatusCode() == 401) {
                server_response = server_conn.getResponse(context);
                if (server_response.getStatusCode() == 200)
                    parseServiceStaffData(server_response.getAppData(), last_sync_time);
            }

            // Reached only if the staff step threw nothing, since both steps share one try block.
            last_sync_time = sync_dbhelper.getLatestSyncTime("service_staff_ru");
            ServerConnection server_conn2 = new ServerConnection("m_get_service_staff_ru_url");
            server_conn2.setIs_service_call(true);
            if(last_sync_time != null)
                server_conn2.addParams("last_updated_on", last_sync_time);

            server_response = server_conn2.getResponse(context);
            if (server_response.getStatusCode() == 200) {
                String response_data = server_response.getAppData();
                parseServiceStaffRUData(response_data, last_sync_time);
            } else if(server_response.getStatusCode() == 401) {
                server_response = server_conn2.getResponse(context);
                if (server_response.getStatusCode() == 200)
                    parseServiceStaffRUData(server_response.getAppData(), last_sync_time);
            }
        } catch (NotAuthorizedException e) {
            // Every failure is only logged. The sync state is written at the end of each parse
            // method, so a run that throws keeps the old time and the next run asks for the same
            // changes again, while rows already written stay.
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } catch (ServerSystemException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } catch (NoNetworkConnException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } catch (JSONException | ParseException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Applies one staff_dir reply. With no previous sync time, each action-0 entry is updated if
     * its ss_id exists or inserted otherwise, and images are not touched. With a previous time, an
     * existing row is overwritten only when the reply's last_up_on is strictly later, and a new
     * row is inserted and has its image fetched. A missing required key throws JSONException and
     * stops the rest of the array.
     */
    private synchronized void parseServiceStaffData(String response_data, String last_sync_time) throws JSONException, ParseException {

        ACServiceStaffDataSource ds = ACServiceStaffDataSource.getInstanceDataSource(context);
        JSONObject jsonObj = new JSONObject(response_data);
        JSONArray members = jsonObj.getJSONArray("staff_dir");
        // Read before the loop, so a reply without sync_time fails before any row is written.
        String sync_time = jsonObj.getString("sync_time");

        JSONObject individual;
        // Locale.US keeps the digits ASCII whatever the device locale is, so stored and received
        // timestamps format and parse the same way.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Taken once before the loop, so it records when processing began rather than when it
        // ended.
        String curTime = (sdf.format(new Date())); //Capturing the current time, which is inserted against sync state

        Cursor cur = null;

        for (int i = 0; i < members.length(); i++) {
            individual = members.getJSONObject(i);
            // Action 0 adds or changes an entry and action 1 removes it; both checks run
            // separately, so any other action value is skipped.
            if(individual.getInt("action")==0) {
                if (last_sync_time == null) {
                    // first sync: update the record if present, otherwise insert it
                    if (ds.checkServiceStaff(individual.getString("ss_id"))) {
                        // ss_alias_name and cont_num may be JSON null and are stored as empty
                        // strings; every other key must be present or getString throws.
                        ds.updateServiceStaffInfo(individual.getString("ss_id"),
                                individual.getString("ss_name"), individual.isNull("ss_alias_name") ? "" : individual.getString("ss_alias_name"),
                                individual.getString("last_up_on"), individual.isNull("cont_num") ? "" : individual.getString("cont_num"),
                                individual.getString("status"), individual.getString("staff_role_name"),
                                individual.getString("gender"), individual.getString("prof_img_full_path"),
                                individual.getString("prof_img"), individual.getString("ss_id_card_num"), individual.getString("pin"),
                                individual.getString("vaccine_dose_count"));
                    } else {
                        ds.insertStaff(individual.getString("ss_id"),
                                individual.getString("ss_name"), individual.isNull("ss_alias_name") ? "" : individual.getString("ss_alias_name"),
                                individual.getString("last_up_on"), individual.isNull("cont_num") ? "" : individual.getString("cont_num"), individual.getString("status"), individual.getString("staff_role_name"),
                                individual.getString("gender"), individual.getString("prof_img_full_path"),
                                individual.getString("prof_img"), individual.getString("ss_id_card_num"), individual.getString("pin"),
                                individual.getString("vaccine_dose_count"));
                    }
                } else {
                    //Check if record already exists, if exists,
                    //Check received updated date is greater than db updated date, if yes update, if not continue
                    cur = ds.getStaff(individual.getString("ss_id"));
                    try {
                    if (cur != null && cur.getCount() > 0) {
                        // Column 7 is parsed with the same pattern as last_up_on; text in any
                        // other format throws ParseException and ends the whole run.
                        Date updated_on_in_db = sdf.parse(cur.getString(7)); //8th column, last updated on
                        Date updated_on_in_response = sdf.parse(individual.getString("last_up_on"));
                        // Equal timestamps are not after one another, so an entry sent again with
                        // an unchanged last_up_on leaves the row as it is.
                        if (updated_on_in_response.after(updated_on_in_db) || last_sync_time == null) {
                            String profile_image_name, profile_image_with_path;

                            boolean new_image_downloaded = true;
                            // Column 9 holds the stored image name; only a changed name triggers a
                            // download attempt.
                            if (!cur.getString(9).equals(individual.getString("prof_img"))) {
                                new_image_downloaded = updateMemberImage(individual.getString("prof_img"), individual.getString("prof_img_full_path"));
                            }
                            // If the attempt returned false, for example because the pictures
                            // folder could not be created, the row keeps its stored path from
                            // column 8 and its stored name, so it still points at the earlier
                            // image.
                            if (new_image_downloaded) {
                                //profile image name unchanged or new profile image available
                                profile_image_with_path = individual.getString("prof_img_full_path");
                                profile_image_name = individual.getString("prof_img");
                            } else {
                                profile_image_with_path = cur.getString(8);
                                profile_image_name = cur.getString(9);
                            }

                            ds.updateServiceStaffInfo(individual.getString("ss_id"),
                                    individual.getString("ss_name"), individual.isNull("ss_alias_name") ? "" : individual.getString("ss_alias_name"),
                                    individual.getString("last_up_on"), individual.isNull("cont_num") ? "" : individual.getString("cont_num"), individual.getString("status"), individual.getString("staff_role_name"),
                                    individual.getString("gender"), profile_image_with_path,
                                    profile_image_name, individual.getString("ss_id_card_num"), individual.getString("pin"),
                                    individual.getString("vaccine_dose_count"));
                        }
                    } else {
                        ds.insertStaff(individual.getString("ss_id"),
                                individual.getString("ss_name"), individual.isNull("ss_alias_name") ? "" : individual.getString("ss_alias_name"),
                                individual.getString("last_up_on"), individual.isNull("cont_num") ? "" : individual.getString("cont_num"),
                                individual.getString("status"), individual.getString("staff_role_name"),
                                individual.getString("gender"), individual.getString("prof_img_full_path"),
                                individual.getString("prof_img"), individual.getString("ss_id_card_num"), individual.getString("pin"),
                                individual.getString("vaccine_dose_count"));
                        // New rows found after the first sync also get their image fetched; the
                        // return value is ignored, so the row always stores the reply's path and
                        // name.
                        updateMemberImage(individual.getString("prof_img"), individual.getString("prof_img_full_path"));
                    }
                    } finally {
                    // Closes the staff cursor whether the upsert succeeded or threw.
                    cur.close();
                    }
                }
            }
            if(individual.getInt("action")==1){
                String ss_id = individual.getString("ss_id");
                // Deletion happens only when the ss_id is known locally, and removing the staff
                // row also removes all of that staff member's unit links.
                cur = ds.getStaff(individual.getString("ss_id"));
                if(cur.getCount()>0){
                    ds.staff_deleteRow(ss_id);
                    ds.service_staff_RU_delete(ss_id);
                }
                cur.close();
            }
        }
        //Store the local time together with the server's sync_time
        if (last_sync_time != null)
            sync_dbhelper.updateSyncState("service_staff", curTime, sync_time);
        else
            sync_dbhelper.insertSyncState("service_staff", curTime, sync_time);

    }

    /**
     * Makes sure the app's pictures subfolder exists and asks ACHelper to fetch the image when no
     * file named enc_ plus the image name is there; for example, a.jpg is looked up as enc_a.jpg.
     * Returns true when the folder is usable and the name is not null, whether the file already
     * existed or a fetch was started, and false otherwise.
     */
    private boolean updateMemberImage(String profile_image,
                                   String profile_image_full_path) {
        boolean new_image_downloaded = false;
        boolean download_new_image = false;
        String fullPath;

        File f = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES)
                , context.getString(R.string.directory_on_sd_card));
        boolean result = true;
        // mkdirs runs only when the folder is missing, and a false result means it could not be
        // created.
        if (!f.exists() && !f.mkdirs()) {
            Log.d("SS_DataSyncTask", "failed to create directory");
            result = false;
        }
        download_new_image = result;

        if (download_new_image && profile_image != null) {
            fullPath = f.getPath() + java.io.File.separator + "enc_" + profile_image;

            File tmp_file = new File(fullPath);  //full path of the image name

            // download only when the file is not stored yet
            if (!tmp_file.exists()) {
                ACHelper imageHelper = new ACHelper();
                imageHelper.getImageBitmap(profile_image,
                        profile_image_full_path, context);
            }
            new_image_downloaded = true;
        }
        return new_image_downloaded;
    }

    /**
     * Runs after onHandleIntent has finished, including when it only logged an error, so the
     * completion label appears even after a failed sync.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // auto-cancel, with default sound, vibration and lights
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        myNotification.defaults |= Notification.DEFAULT_ALL;

        // Only the subtitle changes; the title set in onCreate stays, and notifying with the same
        // ID replaces the in-progress notice.
        contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.complete_label));
        myNotification.contentView = contentView;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        super.onDestroy();
    }

    /**
     * Applies one staff-to-unit reply, where a link is identified by ss_id, ru_id and st_date
     * together. Both branches end in an upsert: the first-sync shortcut inserts an absent link,
     * and otherwise the link is updated if present or inserted if not. end_date may be JSON null
     * and is then stored as an empty string.
     */
    private synchronized void parseServiceStaffRUData(String response_data, String last_sync_time) throws JSONException {

        ACServiceStaffDataSource ds = ACServiceStaffDataSource.getInstanceDataSource(context);
        JSONObject jsonObj = new JSONObject(response_data);
        JSONArray members = jsonObj.getJSONArray("staff_dir");
        String sync_time = jsonObj.getString("sync_time");

        JSONObject individual;
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String curTime = (sdf.format(new Date())); //Capturing the current time, which is inserted against sync state

        Cursor cur = null;

        for (int i = 0; i < members.length(); i++) {
            individual = members.getJSONObject(i);
            if(individual.getInt("action")==0) {

                if (last_sync_time == null && !ds.checkServiceStaffRU(individual.getString("ss_id"), individual.getString("ru_id"), individual.getString("st_date"))) {
                    ds.insertStaffRU(individual.getString("ss_id"), individual.getString("ru_id"), individual.getString("ru_name"),
                            individual.getString("st_date"),
                            individual.isNull("end_date") ? "" : individual.getString("end_date"), individual.getString("last_up_on"));
                } else {
                    if (ds.checkServiceStaffRU(individual.getString("ss_id"), individual.getString("ru_id"), individual.getString("st_date")))
                        ds.updateServiceStaffRU(individual.getString("ss_id"),
                                individual.getString("ru_id"), individual.getString("ru_name"), individual.getString("st_date"),
                                individual.isNull("end_date") ? "" : individual.getString("end_date"), individual.getString("last_up_on"));
                    else
                        ds.insertStaffRU(individual.getString("ss_id"),
                                individual.getString("ru_id"), individual.getString("ru_name"),
                                individual.getString("st_date"), individual.isNull("end_date") ? "" : individual.getString("end_date"),
                                individual.getString("last_up_on"));
                }
            }
            // An action-1 entry here removes the staff row as well as its unit links, by the same
            // rule as the staff parser.
            if(individual.getInt("action")==1){
                String ss_id = individual.getString("ss_id");
                cur = ds.getStaff(individual.getString("ss_id"));
                if(cur.getCount()>0){
                    ds.staff_deleteRow(ss_id);
                    ds.service_staff_RU_delete(ss_id);
                }
                cur.close();
            }
        }
        //Store the local time together with the server's sync_time
        if (last_sync_time != null)
            sync_dbhelper.updateSyncState("service_staff_ru", curTime, sync_time);
        else
            sync_dbhelper.insertSyncState("service_staff_ru", curTime, sync_time);
    }
}
