/*
 * Runs as an IntentService that fetches school-bus records from the "m_get_all_school_bus_list"
 * server call and mirrors them into ACSchoolBusDataSource. onCreate posts a progress notification.
 * onHandleIntent sends the last sync time stored in ACSyncStateDataSource, if there is one, and on
 * a 200 response parseSchoolBusData inserts, updates or deletes each record, downloads profile
 * images into the app's pictures folder, and writes the new sync time. onDestroy reposts the same
 * notification as complete. Failures are only logged, so a failed run leaves the stored sync time
 * unchanged.
 */
package com.cymevo.visitor.schoolbus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACSyncStateDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolBusListDataSync extends IntentService {
    /**
     * Set to the application context in onCreate. It is used for data sources, file paths and the
     * media-scan broadcast.
     */
    Context context;

    private static final String TAG = "SchoolBusDataSyncTask";
    /**
     * A fixed id lets onDestroy replace the progress notification instead of posting a second one.
     */
    private static final int MY_NOTIFICATION_ID = 6;

    private Notification myNotification;
    RemoteViews contentView;
    private NotificationManager notificationManager;

    AppResponseBean response;

    ACSyncStateDataSource sync_dbhelper;

    public SchoolBusListDataSync() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        sync_dbhelper = ACSyncStateDataSource.getInstanceDataSource(context);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        myNotification = ACHelper.getNotification(context);

        // The notification uses a custom layout with its progress bar hidden. onDestroy later
        // swaps the subtitle to the complete label.
        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title, getString(R.string.synchronizing_school_bus_dat));
        contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.synchronization_in_progress));
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);
        // The empty Intent means tapping the notification opens no particular screen.
        // FLAG_IMMUTABLE supplies the mutability flag that newer Android versions require on
        // PendingIntents.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        myNotification.contentView = contentView;
        myNotification.contentIntent = pendingNotificationIntent;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ServerConnection connection = new ServerConnection("m_get_all_school_bus_list");
            connection.setIs_service_call(true);

            // Null means there has been no earlier sync. In that case no last_updated_on parameter
            // is sent, and parseSchoolBusData inserts a new sync-state row instead of updating
            // one.
            String sync_last_updated = sync_dbhelper.getLatestSyncTime("school_bus");
            if (sync_last_updated != null) {
                connection.addParams("last_updated_on", sync_last_updated);
            }

            AppResponseBean response = connection.getResponse(context);

            // A 200 response is parsed. A 401 repeats the same request once and parses only if
            // that second response is 200. Any other code ends the run without changes.
            if (response.getStatusCode() == 200) {
                parseSchoolBusData(response.getAppData(), sync_last_updated);
            } else if (response.getStatusCode() == 401) {
                response = connection.getResponse(context);

                if (response.getStatusCode() == 200) {
                    parseSchoolBusData(response.getAppData(), sync_last_updated);
                }
            }
        } catch (NotAuthorizedException e) {
            // Each exception is only logged. The service then finishes, and onDestroy still marks
            // the notification complete.
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } catch (ServerSystemException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } catch (NoNetworkConnException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Expects a JSON object with a "school_bus_details" array and a "sync_time" string. Missing
     * keys throw JSONException and stop the run before the sync state is written. Each element's
     * "action" decides its fate: 0 upserts the bus, 1 deletes it, and other values are skipped.
     * Runs synchronized on the service instance.
     */
    private synchronized void parseSchoolBusData(String response, String last_sync_date) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The device's clock time is stored beside the server's sync_time in the sync-state row.
        String current_sync_date = sdf.format(new Date());

        ACSchoolBusDataSource schoolBusDataSource = ACSchoolBusDataSource.getInstanceDataSource(context);

        JSONObject jObject = new JSONObject(response);
        JSONArray jArray = jObject.getJSONArray("school_bus_details");
        String sync_time = jObject.getString("sync_time");

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject school_bus_details = jArray.getJSONObject(i);
            SchoolBusListModel schoolBusListModel = new SchoolBusListModel();

            schoolBusListModel.setSchool_bus_id(school_bus_details.getString("school_bus_id"));

            // Both branches of the last_sync_date test do the same thing: checkSchoolBus picks
            // update for a known id and insert for a new one.
            if (school_bus_details.getInt("action") == 0) {//if 0 for insert or update
                schoolBusListModel.setSchool_name(school_bus_details.getString("school_name"));
                schoolBusListModel.setRoute_number(school_bus_details.getString("route_number"));
                schoolBusListModel.setDriver_name(school_bus_details.getString("driver_name"));
                schoolBusListModel.setContact_number(school_bus_details.getString("contact_number"));
                schoolBusListModel.setProfile_image(school_bus_details.getString("profile_image"));

                if (last_sync_date == null) { //if last_sync_date = null, check record exist in DB then update or insert
                    if (schoolBusDataSource.checkSchoolBus(school_bus_details.getString("school_bus_id")))
                        schoolBusDataSource.updateSchoolBus(schoolBusListModel);
                    else
                        schoolBusDataSource.insertSchoolBus(schoolBusListModel);
                } else {
                    if (schoolBusDataSource.checkSchoolBus(school_bus_details.getString("school_bus_id")))
                        schoolBusDataSource.updateSchoolBus(schoolBusListModel);
                    else
                        schoolBusDataSource.insertSchoolBus(schoolBusListModel);
                }

                String profile_image_URL = school_bus_details.getString("profile_image");

                // An empty image URL skips the download. The database row is already saved either
                // way.
                if(profile_image_URL != null && profile_image_URL.length()>0)    //download only when an image URL is given
                    getSchoolbusImage(null, profile_image_URL);

            }

            // A delete for an id not in the database does nothing.
            if (school_bus_details.getInt("action") == 1) { //if 1 for Delete
                String schoolBusId = school_bus_details.getString("school_bus_id");

                if (schoolBusDataSource.checkSchoolBus(schoolBusId)) {
                    schoolBusDataSource.deleteSchoolBus(schoolBusId);
                }
            }
        }

        //update record in sync table for school bus
        if (last_sync_date != null)
            sync_dbhelper.updateSyncState("school_bus", current_sync_date, sync_time);
        else
            sync_dbhelper.insertSyncState("school_bus", current_sync_date, sync_time);
    }

    /**
     * When no file name is given, the name is the URL's last "/" segment: "a/b/bus7.png" gives
     * "bus7.png". If that file already exists under pictures/directory_on_sd_card, the method
     * returns true without a request. Otherwise it downloads the image, decodes it, re-encodes it
     * as PNG under that name and requests a media scan. It returns true only when the file was
     * written, and the caller ignores the result.
     */
    private Boolean getSchoolbusImage(String profileImageFileName, String profile_image_URL) {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        Boolean flag = false;

        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.directory_on_sd_card));

        if (profileImageFileName == null && profile_image_URL != null) {
            if (profile_image_URL.contains("/")) {
                // Limit 0 drops trailing empty strings, so "a/b/" splits to ["a","b"] and yields
                // "b". A lone "/" gives an empty array, which the length check skips.
                String[] urlParts = profile_image_URL.split("/", 0);
                if (urlParts != null && urlParts.length != 0) {
                    profileImageFileName = urlParts[urlParts.length - 1];

                    String filePath = dir.getPath() + File.separator + profileImageFileName;
                    File file = new File(filePath);

                    if (file.exists()) {
                        return true;
                    }
                }
            }
        }

        try {
            String path = dir.getPath() + File.separator;

            url = new URL(profile_image_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Only HTTP 200 opens the stream. Any other code leaves inputStream null, so nothing
            // is written and the method returns false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            }

            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode as an image, which skips the
                // write.
                Bitmap b = BitmapFactory.decodeStream(inputStream);
                if (b != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The image is always stored as PNG, whatever its source format, while the
                    // file keeps the name taken from the URL. The quality value is ignored for
                    // lossless PNG.
                    b.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    //write the bytes in file
                    dir.mkdirs();
                    // The mkdirs call just above creates the folder on the first download, so this
                    // write does not fail for a missing directory.
                    FileOutputStream fos = new FileOutputStream(new File(dir.getPath(), profileImageFileName));
                    try {
                        fos.write(bitmapdata);
                    } finally {
                        fos.close();
                    }
                    flag = true;
                }

                File myFile = new File(dir.getPath() + File.separator + profileImageFileName);
                Uri filePath = ACHelper.getFileUri(context, myFile.getAbsolutePath());
                // The scan broadcast is sent only after a successful write.
                if (flag)
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePath));
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            // The stream and connection go to ACHelper.closeQuietly on every path, including after
            // exceptions.
            ACHelper.closeQuietly(inputStream, urlConnection);
        }

        return flag;
    }

    /**
     * Runs after the queued work ends. It switches the subtitle to complete, sets auto-cancel and
     * the default sound, vibration and lights, and reposts under the same id.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        myNotification.defaults |= Notification.DEFAULT_ALL;

        contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.complete_label));
        myNotification.contentView = contentView;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }
}
