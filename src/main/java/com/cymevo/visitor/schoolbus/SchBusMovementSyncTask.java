/*
 * Uploads stored school bus movement rows as an IntentService. onCreate runs once per service
 * instance, opening the data source and posting the starting notification. onHandleIntent then
 * handles each queued intent in turn on the service's worker thread. onDestroy posts the final
 * notification after the queue empties. The counts, the last message and the notification view are
 * fields shared by every intent handled by one instance.
 */
package com.cymevo.visitor.schoolbus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

/*
1.Check whether user credentials are valid in onHandleIntent().
2.If user credentials are valid then perform synchronization.
3.Each stored school bus movement is sent to m_add_school_bus_movement.
4.Records accepted by the server are deleted from the local db.
5.If there is no network connection the synchronization stops.
 */

public class SchBusMovementSyncTask extends IntentService {
    private static final String TAG = "SchBusMovementSyncTask";
    /**
     * SchBusMovDataSyncTask uses the same id, so both sync paths share one notification slot.
     */
    private static final int MY_NOTIFICATION_ID=4;
    /**
     * These fields live as long as the service instance. Counts therefore carry over across
     * intents handled before onDestroy.
     */
    int recordsToSync=0, recordsSynchronized=0;
    ACSchoolBusDataSource sch_bus_dbhelper;
    AppResponseBean response;
    Context context;
    boolean onLocalExp=false;
    /**
     * Carries the outcome of the last handled intent to onDestroy, which shows it.
     */
    String exceptionMessage="";
    private NotificationManager notificationManager;
    private Notification myNotification;
    private Handler handler;
    String Bucket;
    String UserId;
    String AccessKeyId;
    String SecretAccessKey;
    String Expiration;
    String SessionToken;
    RemoteViews contentView;
    String notificationText,notificationTitle;


    /**
     * The name passed to super is used to name the service's worker thread.
     */
    public SchBusMovementSyncTask() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        handler = new Handler();
        // Opened once per instance and reused by every intent it handles.
        sch_bus_dbhelper=ACSchoolBusDataSource.getInstanceDataSource(context);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        //Create Notification
        myNotification = ACHelper.getNotification(context);

        //Construct custom notification
        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

        contentView.setTextViewText(R.id.notification_title, getString(R.string.synchronizing_sch_bus_mov));
        contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.synchronizing_sch_bus_mov));
        contentView.setViewVisibility(R.id.notification_progressbar, View.GONE);

        //If notification used then we can used this intent
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        myNotification.contentView = contentView;
        myNotification.contentIntent = intent;

        //Display notification on screen
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delegates to IntentService, which queues the intent for onHandleIntent and stops the
        // service once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared for each intent, so a network failure during one intent does not stop the next
        // one from sending.
        onLocalExp = false;
        //synchronize school bus movement
        if(new ACHelper().areCachedCredValid(context)) {
            // For example, if an earlier intent of this instance got 3 rows accepted and 2 are
            // still stored, the total below is 3 + 2 = 5 and progress starts at 3 / 5.
            Cursor cursorSchBusMov = sch_bus_dbhelper.getSchoolBusMovement();
            // The rows still stored include those an earlier intent of this instance failed to send.
            recordsToSync = recordsSynchronized + cursorSchBusMov.getCount();

            if(cursorSchBusMov != null && cursorSchBusMov.getCount()>0) {
                cursorSchBusMov.moveToFirst();
                while(!cursorSchBusMov.isAfterLast()){
                    // Updated in place on the worker thread before each send, so the count shown
                    // does not yet include the row being sent.
                    contentView.setTextViewText(R.id.notification_sub_title, getString(R.string.synchronized_label) +
                            recordsSynchronized + " / " + recordsToSync + " " + getString(R.string.school_bus_mov_label));
                    myNotification.contentView = contentView;
                    notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

                    // Kept so this row can be deleted after the server accepts it.
                    String cur_movementId = cursorSchBusMov.getString(0);

                    try {
                        ServerConnection serverConnection = new ServerConnection("m_add_school_bus_movement");
                        serverConnection.setIs_service_call(true);
                        // Columns are read by position: 0 is the row id, also sent as guid, then 1
                        // school_bus_id, 2 device_id, 3 status and 4 inserted_on.
                        serverConnection.addParams("school_bus_id", cursorSchBusMov.getString(1));
                        serverConnection.addParams("device_id", cursorSchBusMov.getString(2));
                        serverConnection.addParams("status", cursorSchBusMov.getString(3));
                        serverConnection.addParams("inserted_on", cursorSchBusMov.getString(4));
                        serverConnection.addParams("guid", cursorSchBusMov.getString(0));

                        response = serverConnection.getResponse(context);

                        // Only HTTP 200 with JSON status 1 counts as accepted and deletes the row.
                        // Anything else leaves the row stored for a later intent.
                        if(response.getStatusCode() == 200){
                            String appData = response.getAppData();
                            JSONObject jOb = new JSONObject(appData);
                            if(jOb.getInt("status")==1) {
                                recordsSynchronized++;
                                sch_bus_dbhelper.deleteSchBusMovement(cur_movementId);
                            }
                        }
                        //session expired
                        else if(response.getStatusCode() == 401){
                            //retry the request once
                            response = serverConnection.getResponse(context);
                            // The retried reply faces the same acceptance test. A second failure
                            // is not retried.
                            if(response.getStatusCode() == 200){
                                String appData = response.getAppData();
                                JSONObject jOb = new JSONObject(appData);
                                if(jOb.getInt("status")==1) {
                                    recordsSynchronized++;
                                    sch_bus_dbhelper.deleteSchBusMovement(cur_movementId);
                                }
                            }
                        }
                    } catch (NotAuthorizedException nae) {
                        // Authorization, server and JSON errors only set the message. The loop
                        // then moves to the next row.
                        Log.i(TAG, nae.getMessage(), nae);
                        exceptionMessage = new ACHelper().getNotAuthorizedMsg(nae, context);
                    } catch (NoNetworkConnException nnce) {
                        Log.d(TAG, nnce.getMessage(), nnce);
                        exceptionMessage = context.getString(R.string.noNetworkConnection);
                        onLocalExp = true;
                    } catch (ServerSystemException sse) {
                        Log.i(TAG, sse.getMessage(), sse);
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                    } catch (JSONException e) {
                        Log.i(TAG, e.getMessage(), e);
                        exceptionMessage = context.getString(R.string.systemErrorMessage);
                    }
                    // A break leaves the cursor on the failed row and keeps the network message
                    // for onDestroy.
                    if(onLocalExp){
                        break;
                    } else{
                        cursorSchBusMov.moveToNext();
                        // Replaces this row's error text with the running count. For example, four
                        // accepted out of five ends as the label, then 4 / 5, then the movement
                        // label.
                        if(!onLocalExp)
                            exceptionMessage = getString(R.string.synchronized_label) +
                                    recordsSynchronized + " / " + recordsToSync + getString(R.string.school_bus_mov_label);
                    }
                }
            } else{
                // The query returned no rows, so nothing is sent for this intent.
                exceptionMessage = context.getString(R.string.no_records_to_synchronize_msg);
            }
            // Closed after a full pass or after a network break.
            cursorSchBusMov.close();
        } else{
            // No rows are read or sent when the cached credentials fail ACHelper's check.
            exceptionMessage = context.getString(R.string.invalid_login_cred_label);
        }
    }

    @Override
    public void onDestroy() {
        notificationTitle = "Synchronized School Bus Movement";
        //If notification used then we can used this intent
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification on tap. DEFAULT_ALL adds the default sound,
        // vibration and lights to this final post.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        myNotification.defaults |= Notification.DEFAULT_ALL;

        // Edits the same view used for progress, so only the subtitle changes, to the last
        // intent's message.
        contentView.setTextViewText(R.id.notification_sub_title, exceptionMessage);

        myNotification.contentView = contentView;

        //Display notification on screen
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

        // Called last, after the final notification has been posted.
        super.onDestroy();
    }
}
