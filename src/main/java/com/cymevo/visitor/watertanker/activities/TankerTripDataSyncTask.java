/*
 * Uploads tanker trips that the local data source returns as pending sync, one trip at a time on a
 * background thread, and keeps a single notification updated. onPreExecute gets the data source
 * and posts the notification. doInBackground walks the cursor: for each trip it uploads any images
 * to S3 using temporary session credentials from a token request, then posts the trip, with the
 * image list as JSON, to the server. Progress text goes from publishProgress to onProgressUpdate.
 * The last value left in exceptionMessage becomes the final notification text in onPostExecute.
 * Credentials, counters and the community directory are fields shared by these steps during one
 * run.
 */
package com.cymevo.visitor.watertanker.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACImageResize;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.CheckConnection;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.SDCardException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.watertanker.dbhelpers.ACTankerTripDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the progress type is used for data: params are ignored, and doInBackground always returns
 * null, so results travel through the fields instead.
 */
public class TankerTripDataSyncTask extends AsyncTask<String, String, String> {

    Context context;
    AppResponseBean response;
    ACTankerTripDataSource tripsDbHelper;
    /**
     * recordsToSync is the pending count read from the cursor. recordsSynchronized grows only when
     * insertTankerTrip gets a 200 response, so the pair gives the "done / total" progress text.
     */
    int recordsToSync=0, recordsSynchronized=0;
    /**
     * Set on a missing network inside the loop or on an SDCardException; once true, the loop stops
     * before moving to the next trip.
     */
    boolean onLocalExp = false;
    /**
     * Despite its name, this also holds the running progress summary after each trip, because
     * onPostExecute shows whatever text is left here.
     */
    String exceptionMessage = "";
    // Amazon S3 credentials
    AmazonS3Client s3Client;
    /**
     * Filled by parseToken from the token response before each trip's uploads; the first three
     * build the S3 session credentials and Bucket names the upload target.
     */
    String SessionToken, SecretAccessKey, Expiration, AccessKeyId, Bucket, UserId;
    /**
     * Used as a path segment in every S3 object key. It is read from the "Login" preferences, with
     * a server lookup when that value is empty.
     */
    String currentCommunityDir = "";
    /*LOG IDENTIFIER*/
    private static final String TAG = "SyncTankerTrips";

    /**
     * Every notify call uses this id, so each update replaces the one notification instead of
     * adding new ones.
     */
    private static final int MY_NOTIFICATION_ID = 5;
    private Notification myNotification;
    private NotificationManager notificationManager;
    private Handler handler;
    String notificationTitle, notificationText;


    /**
     * Only stores the context; everything else the task needs is set up in onPreExecute, which
     * AsyncTask runs on the UI thread before doInBackground.
     */
    TankerTripDataSyncTask(Context c)
    {
        this.context = c;
    }

    /**
     * Obtains the trip data source that doInBackground reads, and posts the starting notification
     * that later updates overwrite through the same Notification object.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        handler = new Handler();
        tripsDbHelper = ACTankerTripDataSource.getInstanceDataSource(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        myNotification = ACHelper.getNotification(context);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title, context.getString(R.string.trip_sync_content_title));
        contentView.setTextViewText(R.id.notification_sub_title, context.getString(R.string.trip_sync_content_text));
        Intent notificationIntent = new Intent();

        // FLAG_IMMUTABLE states the PendingIntent's mutability, which newer Android releases
        // require.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        myNotification.contentView = contentView;
        myNotification.contentIntent = contentIntent;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    /**
     * Runs off the UI thread, so it must not touch views directly; notification text changes go
     * through publishProgress.
     */
    protected String doInBackground(String... params) {

        // Column layout as used below and in insertTankerTrip: 0 type id, 1 volume, 2 delivery
        // time, 3 description, 4 staff id, 5 to 7 image paths, 8 guid.
        Cursor tripCursor = tripsDbHelper.getTankTripsbySyncStatus();
        recordsToSync += tripCursor.getCount();
        try {
        if (tripCursor != null && tripCursor.getCount() > 0) {
            tripCursor.moveToFirst();
            try {
                // A failed server lookup of the directory throws one of the checked exceptions
                // caught by the outer handlers, which ends the run before any trip is sent.
                SharedPreferences appPref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                currentCommunityDir = appPref.getString("community_dir", "");
                if(currentCommunityDir.length()==0)
                    currentCommunityDir = getCurrentCommunityDir();
                while ((!tripCursor.isAfterLast())) {
                    // The count is shown before the trip is sent. With 3 pending trips, the first
                    // pass reads "0 / 3".
                    // The text goes to onProgressUpdate, which builds the notification views on
                    // the UI thread.
                    publishProgress(context.getString(R.string.synzed_msg_label)+" "+recordsSynchronized+" / "+recordsToSync+" "+context.getString(R.string.tanker_trips_msg));
                    // Holds zero to three image paths, skipping null columns; with none, the trip
                    // is posted without images and no token is fetched.
                    ArrayList<String> filePathList = new ArrayList<String>();
                    if (tripCursor.getString(5) != null) {
                        filePathList.add(tripCursor.getString(5));
                    }
                    if (tripCursor.getString(6) != null) {
                        filePathList.add(tripCursor.getString(6));
                    }
                    if (tripCursor.getString(7) != null) {
                        filePathList.add(tripCursor.getString(7));
                    }
                    ACImageResize imageResizeObj = new ACImageResize(context);
                    try {
                        // A token is fetched separately for each trip that has images, so each
                        // trip's uploads use fresh credentials.
                        if (filePathList.size() != 0) {
                            // Fetch the upload token, retrying once on a 401 response
                            ServerConnection sc = new ServerConnection("m_get_token_url");
                            AppResponseBean response = sc.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                parseToken(response.getAppData());
                            } else if (response.getStatusCode() == 401) {
                                response = sc.getResponse(context);
                                if (response.getStatusCode() == 200) {
                                    parseToken(response.getAppData());
                                }
                            }
                            // Reached when the first status was neither 200 nor 401, or the single
                            // retry also failed. The IllegalStateException lands in the handler
                            // below, which picks a message from the current connectivity and moves
                            // on to the next trip.
                            if (response.getStatusCode() != 200)
                                throw new IllegalStateException("Upload token not received");
                            // Session credentials from the token response
                            BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
                                    AccessKeyId,
                                    SecretAccessKey,
                                    SessionToken);

                            // A new client per trip, since the session credentials may have
                            // changed since the last token.
                            s3Client = new AmazonS3Client(sessionCredentials);

                            JSONArray jsonArrayObj = new JSONArray();
                            for (String filePath : filePathList) {
                                // A missing or empty image is logged and skipped
                                try {
                                    // Takes the last path segment, so "/a/b/IMG_1.jpg" yields
                                    // "IMG_1.jpg". A resized copy with that name is looked for
                                    // under Pictures/AC_resize.
                                    String strFileArr[] = filePath.split("/",0);
                                    String fileName = strFileArr[strFileArr.length - 1];
                                    File resizedPicDir = new File(Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES), "AC_resize");
                                    String resizedFilePath = resizedPicDir.getPath() +
                                            File.separator + fileName;
                                    // resize the original image if present, otherwise use an earlier resized copy
                                    if (new File(filePath).exists()) {
                                        resizedFilePath = imageResizeObj.resizeImageWithPicasso(filePath, 720, 1020);
                                        if (new File(filePath).exists())
                                            new File(filePath).delete();
                                    } else if (!(new File(resizedFilePath).exists())) {
                                        throw new FileNotFoundException("File not found");
                                    }
                                    // File.length returns 0 for a missing file too, so the zero
                                    // check below covers both an empty and an absent resized file.
                                    long fileSize = new File(resizedFilePath).length();
                                    DecimalFormat df = new DecimalFormat("###.##");
                                    // This is floating division before formatting, so 1536 bytes
                                    // becomes "1.5" and 900 bytes becomes "0.88".
                                    String filesize = df.format(fileSize / 1024.0);
                                    // Only this image is dropped; the FileNotFoundException is
                                    // caught just below, and the loop continues with the trip's
                                    // other images.
                                    if(fileSize==0)
                                        throw new FileNotFoundException("File not found");
                                    // The name is re-read from the resized path because the
                                    // resizer returns its own path, which may not end in the
                                    // original file name.
                                    String strArr[] = resizedFilePath.split("/",-1);
                                    fileName = strArr[strArr.length - 1];
                                    // Locale.US keeps the timestamp digits in ASCII whatever the
                                    // device locale is, since the result goes into the S3 key.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                                    String currentDateandTime = sdf.format(new Date());
                                    currentDateandTime = ACHelper.getEncodedString(currentDateandTime);
                                    currentDateandTime += "___" + fileName;

                                    String keyName = "user_content/" + currentCommunityDir + "/secured/" + currentDateandTime;
                                    // Image Upload to S3
                                    File file = new File(resizedFilePath);
                                    PutObjectRequest por = new PutObjectRequest(Bucket, keyName, file);
                                    // An S3 failure throws out of the image loop to the Amazon
                                    // handlers below. That abandons the rest of this trip's images
                                    // and its server post, and leaves the trip pending.
                                    s3Client.putObject(por);

                                    // Each uploaded image adds {file_name, file_size}, where the
                                    // size is in kilobytes as a formatted string.
                                    JSONObject jsonObjObj = new JSONObject();
                                    jsonObjObj.put("file_name", currentDateandTime);
                                    jsonObjObj.put("file_size", filesize);

                                    jsonArrayObj.put(jsonObjObj);
                                } catch (FileNotFoundException fnf) {
                                    Log.i(TAG, fnf.getMessage(), fnf);
                                    exceptionMessage = context.getString(R.string.systemErrorMessage);
                                }

                            }
                            // If every image was skipped, the trip is still posted, just without
                            // trip_imgs.
                            if (jsonArrayObj.length() > 0)
                                insertTankerTrip(tripCursor, jsonArrayObj.toString());
                            else
                                insertTankerTrip(tripCursor, null);

                        } else {
                            insertTankerTrip(tripCursor, null);

                        }

                    } catch (NotAuthorizedException nAE) {
                        Log.i(TAG, nAE.getMessage(), nAE);
                        exceptionMessage = context.getString(R.string.notAuthorizedError);
                    } catch (NoNetworkConnException nNE) {
                        Log.d(TAG, nNE.getMessage(), nNE);
                        exceptionMessage = context.getString(R.string.noNetworkConnection);
                        onLocalExp = true;
                    } catch (ServerSystemException sSE) {
                        Log.i(TAG, sSE.getMessage(), sSE);
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                    } catch (AmazonServiceException ase) {
                        Log.i(TAG, ase.getMessage(), ase);
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                    } catch (AmazonClientException ace) {
                        Log.i(TAG, ace.getMessage(), ace);
                        exceptionMessage = context.getString(R.string.noNetworkConnection);
                    } catch (IllegalStateException e) {
                        Log.i(TAG, e.getMessage(), e);
                        CheckConnection cc = new CheckConnection();
                        if (!cc.isConnected(context)) {
                            exceptionMessage = context.getString(R.string.noNetworkConnection);
                        } else {
                            exceptionMessage = context.getString(R.string.systemErrorMessage);
                        }
                    }
                    // Stop on a local failure, otherwise go on with the next trip
                    if (onLocalExp)
                        break;
                    tripCursor.moveToNext();
                    // Replaces any per-trip error text with the summary. The final notification
                    // therefore shows a failure text only when the loop broke or an outer handler
                    // ended it.
                    exceptionMessage = context.getString(R.string.synzed_msg_label)+" "+recordsSynchronized+" / "+recordsToSync+" "+context.getString(R.string.tanker_trips_msg);
                }
            } catch (SDCardException sdE) {
                Log.i(TAG, sdE.getMessage(), sdE);
                exceptionMessage = sdE.getMessage();
                onLocalExp = true;
            } catch (NotAuthorizedException nAE) {
                exceptionMessage = context.getString(R.string.notAuthorizedError);
                Log.i(TAG, nAE.getMessage(), nAE);
            } catch (JSONException jSE) {
                Log.i(TAG, jSE.getMessage(), jSE);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
            } catch (NoNetworkConnException nNE) {
                Log.i(TAG, nNE.getMessage(), nNE);
                exceptionMessage = context.getString(R.string.noNetworkConnection);
            } catch (ServerSystemException sSE) {
                Log.i(TAG, sSE.getMessage(), sSE);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
            }
        } else {
            exceptionMessage = "No Records to synchornize";
        }
        } finally {
            // Closes the cursor on every path, including an exception that escapes the handlers.
            tripCursor.close();
        }
        return null;
    }

    /**
     * Runs on the UI thread for each publishProgress call, rebuilding the views with an
     * indeterminate progress bar (max 0, indeterminate true) and the passed text as subtitle.
     */
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title, context.getString(R.string.trip_sync_content_title));
        contentView.setProgressBar(R.id.notification_progressbar, 0, 0, true);
        contentView.setTextViewText(R.id.notification_sub_title, progress[0]);
        myNotification.contentView = contentView;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }
    /**
     * Runs on the UI thread after doInBackground. It makes the notification auto-cancel on tap,
     * turns on the default sound, vibration and lights, hides the progress bar and shows
     * exceptionMessage.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        notificationTitle = context.getString(R.string.trip_sync_content_title);
        Intent notificationIntent = new Intent();

        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        myNotification.defaults |= Notification.DEFAULT_ALL;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

        contentView.setTextViewText(R.id.notification_title, notificationTitle);
        contentView.setTextViewText(R.id.notification_sub_title, exceptionMessage);
        contentView.setProgressBar(R.id.notification_progressbar, 0, 0, false);
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);
        myNotification.contentView = contentView;
        myNotification.contentIntent = contentIntent;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }
    /**
     * getString throws JSONException when a key is missing, and that escapes the per-trip handlers
     * to the outer catch. Each call overwrites the values from the previous trip.
     */
    private void parseToken(String jsonString) throws JSONException
    {
        JSONObject tokenObj = new JSONObject(jsonString);
        SessionToken = tokenObj.getString("SessionToken");
        SecretAccessKey = tokenObj.getString("SecretAccessKey");
        Expiration = tokenObj.getString("Expiration");
        AccessKeyId = tokenObj.getString("AccessKeyId");
        Bucket = tokenObj.getString("Bucket");
        UserId = tokenObj.getString("UserId");

    }
    /**
     * Reads community_dir from the response body without storing it in preferences, so each run
     * with an empty preference asks the server again.
     */
    private String getCurrentCommunityDir() throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException
    {
        String communityDir = "";
        ServerConnection sc = new ServerConnection("m_get_community_dir_url");

        AppResponseBean response = sc.getResponse(context);

        JSONObject jsonObject = new JSONObject(response.getAppData());
        communityDir = jsonObject.getString("community_dir");
        return communityDir;
    }
    /**
     * Sends the trip's columns as request parameters, using "" for null columns except guid. It
     * tries once more on 401. On a 200 response it marks the local row synced by guid, increments
     * recordsSynchronized and returns the server's trip_id. On any other outcome it returns null
     * and the row stays pending. The sync status is updated before the body is parsed, so a
     * JSONException from parseTrip leaves the row marked synced without incrementing the counter.
     */
    private String insertTankerTrip(Cursor tripCursor, String jsonString) throws NotAuthorizedException, ServerSystemException, NoNetworkConnException, JSONException
    {
        String id = null;
        ServerConnection sc = new ServerConnection("m_add_tanker_trip_url");
        sc.addParams("type_id", (tripCursor.getString(0) == null) ? "" : tripCursor.getString(0));
        sc.addParams("vol_delv", (tripCursor.getString(1) == null) ? "" : tripCursor.getString(1));
        sc.addParams("trip_desc", (tripCursor.getString(3) == null) ? "" : tripCursor.getString(3));
        sc.addParams("staff_id", (tripCursor.getString(4) == null) ? "" : tripCursor.getString(4));
        sc.addParams("delv_on", (tripCursor.getString(2) == null) ? "" : tripCursor.getString(2));
        sc.addParams("guid", tripCursor.getString(8));
        if (jsonString != null)
            sc.addParams("trip_imgs", jsonString);
        response = sc.getResponse(context);
        if(response.getStatusCode() == 200)
        {
            tripsDbHelper.updateSyncStatus(tripCursor.getString(8));
            id = parseTrip(response.getAppData());
            recordsSynchronized++;
        }
        else if(response.getStatusCode() == 401)
        {
            response = sc.getResponse(context);
            if(response.getStatusCode() == 200)
            {
                tripsDbHelper.updateSyncStatus(tripCursor.getString(8));
                id = parseTrip(response.getAppData());
                recordsSynchronized++;
            }
        }
        return id;
    }
    /**
     * Throws JSONException when the body has no trip_id, and that propagates through
     * insertTankerTrip to the outer handlers.
     */
    private String parseTrip(String jsonString) throws JSONException
    {
        JSONObject tripObj = new JSONObject(jsonString);
        String id = tripObj.getString("trip_id");
        return id;
    }
}
