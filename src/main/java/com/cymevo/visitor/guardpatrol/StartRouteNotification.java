/*
 * Builds and posts the patrol-route push notification from a message bundle.
 * setGcmNotificationData must run before displayNotification, getTitleString or
 * getNotificationIntent, because all three read the stored bundle and context. displayNotification
 * sends a tap as a broadcast to GCMNotificationClickReceiver, carrying the whole bundle.
 * getNotificationIntent separately builds an intent for GuardPatrolHome and adds that activity's
 * parent stack to the caller's builder.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.gcm.GCMNotificationClickReceiver;
import com.cymevo.visitor.gcm.NotificationHandler;

public class StartRouteNotification extends NotificationHandler {
    public static final String NOTIFICATION_TAG = "PatrolRouteNotification";
    /**
     * Each post uses this fixed tag and id pair, so a new route notification replaces the previous
     * one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 11;
    Context mContext;

    @Override
    public void setGcmNotificationData(Bundle data, Context mContext) {
        notification_data = data;
        this.mContext = mContext;
    }

    @Override
    public void modifyBundle() {

    }

    @Override
    public void displayNotification(String unique_id) {

        NotificationCompat.Builder notification_builder = ACHelper.getNotificationBuilder(mContext);

        NotificationManager notification_manager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        String notification_title = notification_data.getString("notification_title");
        String notification_detail = notification_data.getString("notification_detail");

        notification_builder.setContentTitle(notification_title);
        notification_builder.setContentText(notification_detail);
        notification_builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_detail));
        notification_builder.setAutoCancel(true);
        notification_builder.setOnlyAlertOnce(true);
        notification_builder.setDefaults(Notification.DEFAULT_ALL);

        Intent click_intent = new Intent(mContext, GCMNotificationClickReceiver.class);
        click_intent.putExtra("launched_by_notif", true);
        // notify_choice must be present in the bundle as a numeric string; a missing or
        // non-numeric value throws here and nothing is posted.
        click_intent.putExtra("notify_choice", Integer.parseInt(notification_data.getString("notify_choice")));
        click_intent.putExtra("unique_id", unique_id);

        modifyBundle();
        // The full bundle is copied after the explicit extras, so a bundle key with the same name,
        // such as unique_id, overwrites the value set above.
        click_intent.putExtras(notification_data);

        //adding comm name to the intent
        click_intent.putExtra("req_comm_name", notification_data.getString("comm_name"));

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // receiver and creates one carrying the new extras.
        PendingIntent pending_intent =
                PendingIntent.getBroadcast(mContext, 0, click_intent, PendingIntent.FLAG_CANCEL_CURRENT |
                                                            PendingIntent.FLAG_IMMUTABLE);

        notification_builder.setContentIntent(pending_intent);
        notification_manager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification_builder.build());

    }

    @Override
    public String getTitleString() {
        return notification_data.getString("notification_title");
    }

    @Override
    public Intent getNotificationIntent(TaskStackBuilder task_stack_builder) {
        Intent intent = new Intent(mContext, GuardPatrolHome.class);
        intent.putExtras(notification_data);
        task_stack_builder.addParentStack(GuardPatrolHome.class);
        return intent;
    }
}
