/*
 * Does the same sync as a queued IntentService. onCreate posts a custom notification once.
 * onHandleIntent runs on the service's worker thread for each queued intent: it uploads each
 * stored row's local photo to S3, posts the row to the per-staff attendance endpoint and deletes
 * accepted rows. Progress is posted straight from the worker. onDestroy posts the final subtitle
 * after the queue has drained. Fields last for the life of the instance, so credentials and
 * recordsSynchronized carry over between intents, while onLocalExp is reset at the start of each
 * one.
 */
package com.cymevo.visitor.core;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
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
 * Unlike the AsyncTask version, it never sends block_id or the temperature, mask and gloves
 * columns.
 */
public class StaffAttendanceSyncTask  extends IntentService{

    private final static String TAG = "StaffAttendSyncTask";

    AmazonS3Client s3Client;
    String SessionToken;
    String SecretAccessKey;
    String Expiration;
    String AccessKeyId;
    String Bucket;
    String UserId;

    ACStaffAttendanceDataSource staffAttendanceDataSource;

    int recordsToSync = 0;
    int recordsSynchronized = 0;

    private NotificationManager notificationManager;
    private Notification myNotification;
    /**
     * Same ID as StaffAttendSyncJob, so the two share one notification slot.
     */
    private static final int MY_NOTIFICATION_ID = 3;
    RemoteViews contentView;
    Context context;

    AppResponseBean response;
    boolean onLocalExp = false;
    String exceptionMessage = "";

    private Handler handler;
    String notificationText, notificationTitle;

    /**
     * IntentService uses this name for its worker thread.
     */
    public StaffAttendanceSyncTask() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is used so that calls outside the service's own methods still
        // have a context that lives with the process.
        context = getApplicationContext();
        handler = new Handler();

        staffAttendanceDataSource = ACStaffAttendanceDataSource.getInstanceDataSource(context);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        myNotification = ACHelper.getNotification(context);

        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        //custom_notification is your notification layout
        contentView.setTextViewText(R.id.notification_title, getString(R.string.synchronizing_staff_attendance));
        contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.synchronizing_staff_attendance));
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), flags);

        myNotification.contentView = contentView;
        myNotification.contentIntent = contentIntent;

        // Posted once per service instance; every intent handled afterwards updates this same
        // notification.
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Delegating keeps IntentService's queueing, which hands each intent to onHandleIntent one
        // at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ACHelper helper = new ACHelper();
        // Reset for each intent so a no-network stop in an earlier intent does not end this loop
        // at once.
        onLocalExp = false;

        boolean isValidCredentials = helper.areCachedCredValid(context);

        if (isValidCredentials) {
            // For example, if an earlier intent synced 2 rows and 3 rows remain, progress starts
            // at 2 / 5.
            Cursor guestAttendanceEntries = staffAttendanceDataSource.getStaffAttendanceEntries();
            // The rows still stored include those an earlier intent of this instance failed to send.
            recordsToSync = recordsSynchronized + guestAttendanceEntries.getCount();

            if (guestAttendanceEntries != null && guestAttendanceEntries.getCount() > 0) {
                guestAttendanceEntries.moveToFirst();
                // This try/finally covers the non-empty case; the else branch below closes the
                // cursor itself.
                try {
                while (!guestAttendanceEntries.isAfterLast()) {

                    // Updated and re-posted from the worker thread before each row, showing the
                    // count before that row is sent.
                    contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + getString(R.string.staff_attend_label));
                    myNotification.contentView = contentView;
                    notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

                    //data source delete
                    String guid = guestAttendanceEntries.getString(0);


                    try {

                        //create AmazonS3 client
                        String imgName = new String();
                        // Column 6 is the image path. Null, the literal text "null", or a missing
                        // file all mean no staff_image is sent, and a value containing "___" is
                        // sent as is.
                        String imagePath = guestAttendanceEntries.getString(6);
                        if (imagePath != null && !imagePath.equals("null")) {
                            if (!imagePath.contains("___")) {
                                // Credentials are cached in fields across intents, so only the
                                // first upload in this service's life fetches them, with one retry
                                // on 401.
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
                                        throw new IllegalStateException("Storage credentials unavailable");
                                    }
                                    BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(AccessKeyId,
                                            SecretAccessKey, SessionToken);
                                    s3Client = new AmazonS3Client(sessionCredentials);
                                }

                                File file = new File(imagePath);
                                if (file.exists()) {
                                    String str[] = imagePath.split("/", -1);
                                    String filename = str[str.length - 1];
                                    Date date = new Date();
                                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                                    String dateString = df.format(date);
                                    // Builds the key name from the encoded timestamp, "___" and
                                    // the file's last path segment.
                                    imgName = ACHelper.getEncodedString(dateString) + "___" + filename;
                                    PutObjectRequest por = new PutObjectRequest(Bucket,
                                            "user_content/attendance_staff_image/" + imgName, //key
                                            new File(imagePath) ///value
                                    );
                                    s3Client.putObject(por);
                                    // The row is pointed at the uploaded name before the local
                                    // file is deleted.
                                    staffAttendanceDataSource.updateAttendImage(guid, imgName);
                                    new File(imagePath).delete();
                                    imagePath = imgName;
                                } else {
                                    imagePath = null;
                                }
                            }
                        } else {
                            imagePath = null;
                        }


                        // Always the per-staff endpoint; column 11 is never read here.
                        ServerConnection addGuestAttend = new ServerConnection("m_add_staff_attendance_by_staff_id");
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

                        // The device id falls back to the "Login" preferences. If neither has one,
                        // the row is skipped without counting and stays stored.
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
                                // Advance first, because continue bypasses the moveToNext at the
                                // end of the loop.
                                guestAttendanceEntries.moveToNext();
                                exceptionMessage = getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + getString(R.string.staff_attend_label);
                                continue;
                            }
                        }

                        // The row is deleted only on HTTP 200 with JSON status 1; a 401 is retried
                        // once.
                        response = addGuestAttend.getResponse(context);
                        if (response.getStatusCode() == 200) {
                            String api_response = response.getAppData();
                            JSONObject jsonobject = new JSONObject(api_response);
                            if (jsonobject.getInt("status") == 1) {
                                ++recordsSynchronized;
                                //delete the record from table
                                staffAttendanceDataSource.deleteStaffAttendance(guid);
                            }
                        } else if (response.getStatusCode() == 401) {
                            response = addGuestAttend.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                String api_response = response.getAppData();
                                JSONObject jsonobject = new JSONObject(api_response);
                                if (jsonobject.getInt("status") == 1) {
                                    ++recordsSynchronized;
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

                        exceptionMessage = getString(R.string.noNetworkConnection);

                        onLocalExp = true;
                    } catch (ServerSystemException exc) {
                        Log.i(TAG, exc.getMessage(), exc);

                        exceptionMessage = getString(R.string.systemErrorMessage);

                    } catch (JSONException exc) {
                        Log.i(TAG, exc.getMessage(), exc);

                        exceptionMessage = getString(R.string.systemErrorMessage);

                    } catch (com.amazonaws.AmazonServiceException ase) {
                        exceptionMessage = getString(R.string.systemErrorMessage);
                        Log.i(TAG, ase.getMessage(), ase);
                    } catch (com.amazonaws.AmazonClientException ace) {
                        exceptionMessage = getString(R.string.noNetworkConnection);
                        Log.i(TAG, ace.getMessage(), ace);
                    } catch (IllegalStateException exc) {
                        Log.i(TAG, exc.getMessage(), exc);
                        // Reached by the credentials check above; connectivity decides between the
                        // no-network and system-error text.
                        if (!new CheckConnection().isConnected(context)) {
                            exceptionMessage = getString(R.string.noNetworkConnection);
                        } else {
                            exceptionMessage = getString(R.string.systemErrorMessage);
                        }
                    }

                    // Leaves the no-network text as the final message and leaves the remaining
                    // rows for a later intent.
                    if (onLocalExp) {
                        break;
                    }
                    guestAttendanceEntries.moveToNext();

                    if (!onLocalExp) {
                        // Replaces any per-row error with the running summary, such as "… 3 / 5
                        // …".
                        exceptionMessage = getString(R.string.synchronized_label) + recordsSynchronized + " / " + recordsToSync + getString(R.string.staff_attend_label);
                    }
                }
                } finally {
                    guestAttendanceEntries.close();
                }

            } else {
                // Closes a cursor with zero rows, which the try/finally above does not cover.
                if (guestAttendanceEntries != null) {
                    guestAttendanceEntries.close();
                }
                exceptionMessage = context.getString(R.string.no_records_to_synchronize_msg);
            }
        } else {
            exceptionMessage = context.getString(R.string.invalid_login_cred_label);
        }
    }

    @Override
    public void onDestroy() {
        // Runs once, after the last queued intent, so it shows the message left by the final
        // intent. That post alone is dismissed when tapped and uses the default sound, vibration
        // and lights.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        myNotification.defaults |= Notification.DEFAULT_ALL;

        contentView.setTextViewText(R.id.notification_sub_title, exceptionMessage);

        myNotification.contentView = contentView;

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        super.onDestroy();
    }

    /**
     * A missing key throws partway through; fields already assigned keep their new values.
     */
    private void parseToken(String api_response) throws JSONException {
        JSONObject jsonobject = new JSONObject(api_response);
        SessionToken = jsonobject.getString("SessionToken");
        SecretAccessKey = jsonobject.getString("SecretAccessKey");
        Expiration = jsonobject.getString("Expiration");
        AccessKeyId = jsonobject.getString("AccessKeyId");
        Bucket = jsonobject.getString("Bucket");
        UserId = jsonobject.getString("UserId");
    }

}
