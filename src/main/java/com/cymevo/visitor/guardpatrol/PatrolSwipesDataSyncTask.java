/*
 * Uploads the patrol stop swipes stored in the local patrol database to the server, one request
 * per swipe, and shows the progress in a notification. onPreExecute posts the notification and
 * gets the data source. doInBackground walks the swipes cursor, sends each swipe, deletes the ones
 * the server accepts and publishes a progress line. onProgressUpdate redraws the notification on
 * the UI thread, and onPostExecute posts the final text kept in exceptionMessage. AsyncTask runs
 * onPreExecute before doInBackground, which the fields set there depend on.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolSwipesDataSyncTask extends AsyncTask<String, String, String> {
    private Handler handler;
    private static final String TAG = "PatrolSwipesSyncTask";

    Context context;

    ACPatrolDataSource pat_swipes_dbhelper;
    AppResponseBean response;

    /**
     * recordsToSync counts the rows read and recordsSynchronized counts the rows the server
     * accepted; with 5 stored swipes of which 3 are accepted, the final text reads "3 / 5".
     */
    int recordsToSync = 0;
    int recordsSynchronized = 0;
    /**
     * Set only on a network failure; it stops the count line from overwriting the network error
     * message.
     */
    boolean onLocalExp = false;
    /**
     * Holds the text shown when the task ends: a count line, an error message, a no-records
     * message or an invalid-credentials message.
     */
    String exceptionMessage = "";

    private NotificationManager notificationManager;
    private Notification myNotification;
    /**
     * Every notify call uses this one id, so each progress line and the final result replace the
     * same notification.
     */
    private static final int MY_NOTIFICATION_ID = 15;
    RemoteViews contentView;
    String notificationText;

    PatrolSwipesDataSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        handler = new Handler();
        pat_swipes_dbhelper = ACPatrolDataSource.getInstanceDataSource(context);

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's default view is replaced by a custom layout whose title and subtitle
        // both start with the syncing text; the progress bar is hidden and the subtitle changes as
        // the task runs.
        myNotification = ACHelper.getNotification(context);
        contentView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title,
                context.getString(R.string.synchronizing_patrol_swipes));
        contentView.setTextViewText(R.id.notification_sub_title,
                context.getString(R.string.synchronizing_patrol_swipes));
        contentView.setViewVisibility(R.id.notification_progressbar,
                View.GONE);
        Intent startintent = new Intent();
        // An empty intent is wrapped so the notification has a content intent; FLAG_IMMUTABLE is
        // required when creating PendingIntents on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, startintent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        myNotification.contentView = contentView;
        myNotification.contentIntent = pendingIntent;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    protected String doInBackground(String... strings) {

        // Nothing is sent unless the cached credentials pass ACHelper's check; otherwise only the
        // invalid-credentials message is set.
        if(new ACHelper().areCachedCredValid(context)) {
            //1. first get all the swipes from the local DB.
            Cursor swipes = pat_swipes_dbhelper.getPatrolStopSwipes();
            recordsToSync = recordsToSync + swipes.getCount();
            //2. loop through all the swipes, send them to the server and remove the synchronized ones.

            if (swipes != null && swipes.getCount() > 0) {
                swipes.moveToFirst();
                while (!swipes.isAfterLast()) {
                    // The count shown is taken before the current swipe is sent; for the third of
                    // 5 swipes with 2 already accepted, it reads "2 / 5".
                    String progressText = context.getString(R.string.synchronized_label)
                                    + recordsSynchronized + " / " + recordsToSync + " " + context.getString(R.string.patrol_swipes_label);
                    // The text is built on the background thread. publishProgress hands it to
                    // onProgressUpdate on the UI thread, which sets it on the RemoteViews and
                    // re-posts the notification.
                    publishProgress(progressText);

                    // The guid is read before the request so that an accepted swipe can be deleted
                    // by it afterwards.
                    String swipe_guid = swipes.getString(swipes.getColumnIndex("swipe_guid"));

                    //call the create swipes service with the swipe details
                    try {
                        // A new connection is built for each swipe, so parameters from one swipe
                        // never carry over to the next.
                        ServerConnection serverConnection = new ServerConnection("m_create_patrol_stops_swipes_url");
                        serverConnection.setIs_service_call(true);
                        serverConnection.addParams("stop_guid", swipes.getString(swipes.getColumnIndex("patrol_stop_guid")));
                        serverConnection.addParams("swiped_on_timestamp", swipes.getString(swipes.getColumnIndex("swipe_timestamp")));
                        serverConnection.addParams("swipe_guid", swipes.getString(swipes.getColumnIndex("swipe_guid")));

                        //client shouln't pass lat/long = null to server. Determine if present send it to server.
                        if(swipes.getString(swipes.getColumnIndex("swipe_latitude")) != null) {
                            serverConnection.addParams("latitude", swipes.getString(swipes.getColumnIndex("swipe_latitude")));
                        }

                        if(swipes.getString(swipes.getColumnIndex("swipe_longitude")) != null) {
                            serverConnection.addParams("longitude", swipes.getString(swipes.getColumnIndex("swipe_longitude")));
                        }

                        response = serverConnection.getResponse(context);
                        // Only HTTP 200 with a JSON status of 1 counts as accepted and deletes the
                        // local row; any other status leaves the swipe stored for the next run.
                        if (response.getStatusCode() == 200) {
                            String responseStr = response.getAppData();
                            JSONObject responseJSON = new JSONObject(responseStr);
                            // getInt throws JSONException when "status" is missing or not a
                            // number, which is caught below.
                            int createStatus = responseJSON.getInt("status");
                            if (createStatus == 1) {
                                //swipe synchronized, remove it from the local DB
                                recordsSynchronized = recordsSynchronized + 1;
                                pat_swipes_dbhelper.deletePatrolStopSwipe(swipe_guid);
                            }
                        } else if(response.getStatusCode() == 401) {
                            //retry the call once
                            response = serverConnection.getResponse(context);
                            if (response.getStatusCode() == 200) {
                                String responseStr = response.getAppData();
                                JSONObject responseJSON = new JSONObject(responseStr);
                                int createStatus = responseJSON.getInt("status");
                                if (createStatus == 1) {
                                    //swipe synchronized, remove it from the local DB
                                    recordsSynchronized = recordsSynchronized + 1;
                                    pat_swipes_dbhelper.deletePatrolStopSwipe(swipe_guid);
                                }
                            }
                        }
                        else {
                            //currently doing nothing...
                            if (response.getStatusCode() != 401) {
                            }
                        }
                    } catch (NotAuthorizedException e) {
                        // For this exception and the two other non-network ones, the loop
                        // continues and the count line written at the end of the iteration
                        // replaces this message; only a network failure both stops the loop and
                        // keeps its message.
                        Log.i(TAG, e.getMessage(), e);
                        exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);
                    } catch (NoNetworkConnException e) {
                        Log.d(TAG, e.getMessage(), e);
                        exceptionMessage = context.getString(R.string.noNetworkConnection);
                        onLocalExp = true;
                        // Leaving the loop here skips the remaining swipes, which stay in the
                        // database; the cursor is still closed after the loop.
                        break;
                    } catch (ServerSystemException e) {
                        Log.i(TAG, e.getMessage(), e);
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                    }
                    swipes.moveToNext();
                    if (!onLocalExp) {
                        exceptionMessage = context.getString(R.string.synchronized_label)
                                + recordsSynchronized + " / " + recordsToSync + " " + context.getString(R.string.patrol_swipes_label);
                    }
                }
            } else {
                // Reached when the cursor has no rows, so the final notification says there was
                // nothing to sync.
                exceptionMessage = context.getString(R.string.no_records_to_synchronize_msg);
            }
            swipes.close();
        } else {
            // exception due to invalid credentials.
            exceptionMessage = context.getString(R.string.invalid_login_cred_label);
        }
        // The result is not used; onPostExecute reads exceptionMessage instead.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread with the single text passed to publishProgress and posts it under
        // the same notification id.
        contentView.setTextViewText(R.id.notification_sub_title, values[0]);
        myNotification.contentView = contentView;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    protected void onPostExecute(String temp) {
        super.onPostExecute(temp);

        Intent startintent = new Intent();
        PendingIntent.getActivity(context,
                0, startintent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        // Set only for the final post, so tapping dismisses the finished notification and default
        // sound, vibration and lights apply to the result alone.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        myNotification.defaults |= Notification.DEFAULT_ALL;
        contentView.setTextViewText(R.id.notification_sub_title,
                exceptionMessage);
        myNotification.contentView = contentView;
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }
}
