/*
 * Handles the broadcast sent when a push notification is tapped. It checks that the notification's
 * comm_id matches the current community, prepares the NotificationFactory handler in the same
 * order FCMMessageReceiver uses, asks it for the target Intent, and launches that through a
 * TaskStackBuilder PendingIntent.
 */
package com.cymevo.visitor.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.cymevo.visitor.ACHelper;

public class GCMNotificationClickReceiver extends BroadcastReceiver {

    /**
     * These fields hold values from the most recent broadcast only; each onReceive overwrites
     * them.
     */
    String notif_comm_id;
    int notify_target;
    String unique_id;

    PendingIntent pendingIntent;
    Intent notification_intent = null;
    Context MContext;

    public void onReceive(Context context, Intent intent){
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            notif_comm_id  = bundle.getString("comm_id");
            notify_target = Integer.parseInt(bundle.getString("notify_choice"));
            unique_id = bundle.getString("unique_id");
            // The community id comes from the LoginScreen preferences first; only when that key is
            // absent does it fall back to ACHelper's logged-in id, and a null from both ignores
            // the click.
            SharedPreferences prefs = context.getSharedPreferences(
                    "LoginScreen", Context.MODE_PRIVATE);
            String commit_comm_id = prefs.getString("comm_id", null);
            if(commit_comm_id == null)
                commit_comm_id = new ACHelper().getLoggedInCommId(context);

            if(commit_comm_id != null && commit_comm_id.equals(notif_comm_id)){

                TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
                NotificationHandler fcmNotificationHandler = NotificationFactory.getHandler(Integer.parseInt(bundle.getString("notify_choice")));
                if (fcmNotificationHandler != null) {
                    fcmNotificationHandler.setGcmNotificationData(bundle, context);
                    fcmNotificationHandler.modifyBundle();
                    // build the intent to open for this notification
                    notification_intent = fcmNotificationHandler.getNotificationIntent(stackBuilder);
                    // getNotificationIntent receives the builder and can add entries to it before
                    // the target is appended last; request code 0 with FLAG_UPDATE_CURRENT makes a
                    // later click reuse and update the same PendingIntent.
                    if (notification_intent != null) {
                        stackBuilder.addNextIntent(notification_intent);
                        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        try {
                            // Sending at once launches the built stack; a cancelled PendingIntent
                            // is only logged.
                            pendingIntent.send(context, 0, notification_intent);
                        } catch (PendingIntent.CanceledException e) {
                            Log.e(getClass().getSimpleName(), e.getMessage(), e);
                        }
                    }
                }

            }
        }
    }
}
