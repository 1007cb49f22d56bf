/*
 * Sends locally stored staff attendance rows to the server on a background thread and shows
 * progress in a notification. onPreExecute gets the data source and posts a custom notification on
 * the UI thread. doInBackground then walks a cursor of stored rows. For each row it uploads any
 * local photo to S3 using short-lived credentials, which are fetched once and kept in fields. It
 * then posts the row and deletes it from local storage once the server accepts it.
 * onProgressUpdate and onPostExecute re-post the same notification, and the final subtitle is
 * whatever text doInBackground last left in exceptionMessage.
 */
package com.cymevo.visitor.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACStaffAttendanceDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result is always null, so the outcome reaches the UI only through the shared
 * exceptionMessage field.
 */
public class StaffAttendSyncJob extends AsyncTask<String, String, String> {

    private final static String TAG = "StaffAttendSyncTask";

    /**
     * S3 client and temporary credentials, filled by parseToken the first time a row has a local
     * image to upload; later rows in the same run reuse them.
     */
    AmazonS3Client s3Client;
    String SessionToken;
    String SecretAccessKey;
    String Expiration;
    String AccessKeyId;
    String Bucket;
    String UserId;

    ACStaffAttendanceDataSource staffAttendanceDataSource;

    /**
     * recordsToSync is the row count read once from the cursor; recordsSynchronized counts only
     * rows the server accepted with status 1.
     */
    int recordsToSync = 0;
    int recordsSynchronized = 0;

    private NotificationManager notificationManager;
    private Notification myNotification;
    /**
     * StaffAttendanceSyncTask also uses 3, so both post to the same notification slot and replace
     * each other's notification.
     */
    private static final int MY_NOTIFICATION_ID = 3;
    RemoteViews contentView;
    Context context;

    AppResponseBean response;
    /**
     * Set only when there is no network connection; it ends the loop, leaving all later rows
     * stored for another run.
     */
    boolean onLocalExp = false;
    /**
     * Subtitle shown by onPostExecute: a count summary, or the message for the failure that
     * stopped the run.
     */
    String exceptionMessage = "";


    /**
     * The context supplies the data source, strings, shared preferences and the notification
     * service for every phase.
     */
    StaffAttendSyncJob(Context context){
        this.context = context;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so the data source and notification are
        // ready before the loop reads them.
        staffAttendanceDataSource = ACStaffAttendanceDataSource.getInstanceDataSource(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        myNotification = ACHelper.getNotification(context);

        contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        //custom_notification is your notification layout
        contentView.setTextViewText(R.id.notification_title, context.getString(R.string.synchronizing_staff_attendance));
        contentView.setTextViewText(R.id.notification_sub_title, context.getString(R.string.synchronizing_staff_attendance));
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);


        // FLAG_IMMUTABLE is needed for apps targeting Android 12 or later, where a PendingIntent
        // must declare its mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), flags);

        myNotification.contentView = contentView;
        myNotification.contentIntent = contentIntent;

        // The same ID is used for every later notify, so each update replaces this notification
        // rather than adding a new one.
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);


        // Only the final post is dismissed when tapped and uses the default sound, vibration and
        // lights; progress posts stay silent.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        myNotification.defaults |= Notification.DEFAULT_ALL;

        // exceptionMessage holds either the last count summary or the text set when the loop broke
        // or was never entered.
        contentView.setTextViewText(R.id.notification_sub_title, exceptionMessage);

        myNotification.contentView = contentView;

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // publishProgress passes the subtitle text. contentView is changed here on the UI thread,
        // and the notification is then re-posted.
        super.onProgressUpdate(values);

        contentView.setTextViewText(R.id.notification_sub_title, values[0]);
        myNotification.contentView = contentView;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    /**
     * Runs off the UI thread. If the cached login is not valid, no rows are read and only the
     * invalid-credentials message is left.
     */
    @Override
    protected String doInBackground(String... strings) {

        ACHelper helper = new ACHelper();

        boolean isValidCredentials = helper.areCachedCredValid(context);

        if (isValidCredentials) {
            // The try/finally that follows closes this cursor on every path, including runtime
            // exceptions not caught inside the loop.
            Cursor guestAttendanceEntries = staffAttendanceDataSource.getStaffAttendanceEntries();
            try {
            recordsToSync = recordsToSync + guestAttendanceEntries.getCount();

            if (guestAttendanceEntries != null && guestAttendanceEntries.getCount() > 0) {
                guestAttendanceEntries.moveToFirst();
                while (!guestAttendanceEntries.isAfterLast()) {

                    // Shows the count before the current row is sent. For example, with 5 stored
                    // rows the first update reads 0 / 5.
                    publishProgress(context.getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + context.getString(R.string.staff_attend_label));

                    //data source delete
                    String guid = guestAttendanceEntries.getString(0);

                    try {
                        ServerConnection addGuestAttend = null;

                        //create AmazonS3 client
                        String imgName = new String();
                        // Column 6 holds the image path; a null or the literal text "null" both
                        // mean there is no image.
                        String imagePath = guestAttendanceEntries.getString(6);
                        if (imagePath != null && !imagePath.equals("null")) {
                            // A value containing "___" has the form of a name built below, so no
                            // upload happens; that value is sent as staff_image unchanged.
                            if (!imagePath.contains("___")) {
                                // Credentials are fetched once per run. A 401 is retried a single
                                // time, and if Bucket is still unset the IllegalStateException is
                                // handled by the catch below, which picks the message by
                                // connectivity.
                                if (Bucket == null || s3Client == null) {
                                    ServerConnection getTokenCredentials = new ServerConnection("m_get_token_url");
                                    getTokenCredentials.setIs_service_call(true);
                                    AppResponseBean tokenResponse = getTokenCredentials.getResponse(context);
                                    if (tokenResponse.getStatusCode() == 200) {
                                        String api_response = tokenResponse.getAppData();
                                        parseToken(api_response);
                                    } else if (tokenResponse.getStatusCode() == 401) {
                                        tokenResponse = getTokenCredentials.getResponse(context);
                                        if (tokenResponse.getStatusCode() == 200) {
                                            String api_response = tokenResponse.getAppData();
                                            parseToken(api_response);
                                        }
                                    }
                                    if (Bucket == null) {
                                        throw new IllegalStateException("Upload credentials unavailable");
                                    }
                                    // A null s3Client with a set Bucket, as after parseToken
                                    // failed on UserId, also brings the code here to fetch again.
                                    BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(AccessKeyId,
                                            SecretAccessKey, SessionToken);
                                    s3Client = new AmazonS3Client(sessionCredentials);
                                }

                                File file = new File(imagePath);
                                if (file.exists()) {
                                    // The key uses the last path segment. For example,
                                    // "/x/pics/a.jpg" gives "a.jpg" and the key
                                    // "user_content/attendance_staff_image/" + encoded timestamp +
                                    // "___a.jpg".
                                    String str[] = imagePath.split("/", -1);
                                    String filename = str[str.length - 1];
                                    Date date = new Date();
                                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                                    String dateString = df.format(date);
                                    imgName = ACHelper.getEncodedString(dateString) + "___" + filename;
                                    PutObjectRequest por = new PutObjectRequest(Bucket,
                                            "user_content/attendance_staff_image/" + imgName, //key
                                            new File(imagePath) ///value
                                    );
                                    s3Client.putObject(por);
                                    // The row is updated to the uploaded name before the local
                                    // file is deleted, and that name is what the server receives.
                                    staffAttendanceDataSource.updateAttendImage(guid, imgName);
                                    new File(imagePath).delete();
                                    imagePath = imgName;
                                } else {
                                    // A path whose file no longer exists is dropped, and the row
                                    // is sent without staff_image.
                                    imagePath = null;
                                }
                            }
                        } else {
                            imagePath = null;
                        }

                        // A block id in column 11 selects the block-level endpoint and is sent as
                        // block_id; without one, the per-staff endpoint is used.
                        if(guestAttendanceEntries.isNull(11)){
                            addGuestAttend = new ServerConnection("m_add_staff_attendance_by_staff_id");
                        }
                        else{
                            addGuestAttend = new ServerConnection("m_add_block_level_attendance_details_url");
                            addGuestAttend.addParams("block_id", guestAttendanceEntries.getString(11));
                        }

                        addGuestAttend.setIs_service_call(true);

                        String deviceID = guestAttendanceEntries.getString(2);
                        addGuestAttend.addParams("staff_type", guestAttendanceEntries.getString(3));
                        addGuestAttend.addParams("staff_id", guestAttendanceEntries.getString(1));
                        addGuestAttend.addParams("swipe_status", guestAttendanceEntries.getString(4));
                        addGuestAttend.addParams("swipe_timestamp", guestAttendanceEntries.getString(5));
                        addGuestAttend.addParams("guid", guestAttendanceEntries.getString(0));
                        if (imagePath != null) {
                            addGuestAttend.addParams("staff_image", imagePath);
                        }
                        // Columns 7 to 10 (temperature, unit, mask, gloves) are optional and are
                        // sent only when they hold a value.
                        if(guestAttendanceEntries.getString(7) != null){
                            addGuestAttend.addParams("body_temp", guestAttendanceEntries.getString(7));
                        }
                        if(guestAttendanceEntries.getString(8) != null){
                            addGuestAttend.addParams("temp_unit", guestAttendanceEntries.getString(8));
                        }
                        if(guestAttendanceEntries.getString(9) != null){
                            addGuestAttend.addParams("has_mask", guestAttendanceEntries.getString(9));
                        }
                        if(guestAttendanceEntries.getString(10) != null){
                            addGuestAttend.addParams("has_gloves", guestAttendanceEntries.getString(10));
                        }

                        // The device id comes from column 2, or failing that from the "Login"
                        // preferences. With neither, the row is left stored and not counted.
                        if(deviceID != null){
                            addGuestAttend.addParams("device_id", deviceID);
                        }
                        else{
                            SharedPreferences gateSetting = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                            String deviceIDFromSharedPr = gateSetting.getString("attendance_device_id", null);
                            if(deviceIDFromSharedPr != null){
                                addGuestAttend.addParams("device_id", deviceIDFromSharedPr);
                            }
                            else {
                                // The cursor must be advanced here because continue skips the
                                // moveToNext at the end of the loop body.
                                guestAttendanceEntries.moveToNext();
                                exceptionMessage = context.getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + context.getString(R.string.staff_attend_label);
                                continue;
                            }
                        }
                        // Only HTTP 200 with JSON status 1 removes the row. A 401 gets one retry
                        // with the same request, and any other outcome keeps the row for a later
                        // run.
                        response = addGuestAttend.getResponse(context);
                        if (response.getStatusCode() == 200) {
                            String api_response = response.getAppData();
                            JSONObject jsonobject = new JSONObject(api_response);
                            if (jsonobject.getInt("status") == 1) {
                                recordsSynchronized += 1;
                                //delete the record from table
                                staffAttendanceDataSource.deleteStaffAttendance(guid);
                            }
                        } else if (response.getStatusCode() == 401) {
                            response = addGuestAttend.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                String api_response = response.getAppData();
                                JSONObject jsonobject = new JSONObject(api_response);
                                if (jsonobject.getInt("status") == 1) {
                                    recordsSynchronized += 1;
                                    //delete the record from table
                                    staffAttendanceDataSource.deleteStaffAttendance(guid);
                                }
                            }
                        }

                    } catch (NotAuthorizedException exc) {
                        Log.i(TAG, exc.getMessage(), exc);
                        exceptionMessage = new ACHelper().getNotAuthorizedMsg(exc, context);


                    } catch (NoNetworkConnException exc) {

                        Log.d(TAG, exc.getMessage(), exc);

                        exceptionMessage = context.getString(R.string.noNetworkConnection);

                        onLocalExp = true;
                    } catch (ServerSystemException exc) {
                        Log.i(TAG, exc.getMessage(), exc);

                        exceptionMessage = context.getString(R.string.systemErrorMessage);

                    } catch (JSONException exc) {
                        Log.i(TAG, exc.getMessage(), exc);

                        exceptionMessage = context.getString(R.string.systemErrorMessage);

                    } catch (com.amazonaws.AmazonServiceException ase) {
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                        Log.i(TAG, ase.getMessage(), ase);
                    } catch (com.amazonaws.AmazonClientException ace) {
                        exceptionMessage = context.getString(R.string.noNetworkConnection);
                        Log.i(TAG, ace.getMessage(), ace);
                    } catch (IllegalStateException exc) {
                        Log.i(TAG, exc.getMessage(), exc);
                        if (!new CheckConnection().isConnected(context)) {
                            exceptionMessage = context.getString(R.string.noNetworkConnection);
                        } else {
                            exceptionMessage = context.getString(R.string.systemErrorMessage);
                        }
                    }

                    // Stopping here keeps the no-network message, because the summary below is
                    // skipped.
                    if (onLocalExp) {
                        break;
                    }
                    guestAttendanceEntries.moveToNext();

                    // Any per-row error text is replaced here by the running summary. For example,
                    // 3 accepted out of 5 gives "… 3 / 5 …".
                    if (!onLocalExp) {
                        exceptionMessage = context.getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + context.getString(R.string.staff_attend_label);
                    }
                }

            } else {
                // A non-null cursor with zero rows ends up here.
                exceptionMessage = context.getString(R.string.no_records_to_synchronize_msg);
            }
            } finally {
                if (guestAttendanceEntries != null) {
                    guestAttendanceEntries.close();
                }
            }
        } else {
            exceptionMessage = context.getString(R.string.invalid_login_cred_label);
        }
        return null;
    }

    /**
     * Each getString throws JSONException if its key is absent, and fields are assigned in order.
     * If UserId is missing, Bucket is already set while s3Client stays null.
     */
    private void parseToken(String api_response) throws JSONException{
        JSONObject jsonobject = new JSONObject(api_response);
        SessionToken = jsonobject.getString("SessionToken");
        SecretAccessKey = jsonobject.getString("SecretAccessKey");
        Expiration = jsonobject.getString("Expiration");
        AccessKeyId = jsonobject.getString("AccessKeyId");
        Bucket = jsonobject.getString("Bucket");
        UserId = jsonobject.getString("UserId");
    }
}
