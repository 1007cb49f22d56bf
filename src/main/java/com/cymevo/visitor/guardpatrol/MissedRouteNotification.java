/*
 * Shows a notification about a missed patrol route, built from the title and detail strings in the
 * message bundle. setGcmNotificationData must run first, because displayNotification and
 * getTitleString read the bundle and context it stores. Every notification is posted under one
 * fixed tag and ID, so a new one replaces the previous one instead of stacking.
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
import com.cymevo.visitor.gcm.NotificationHandler;

public class MissedRouteNotification extends NotificationHandler {

    public static final String NOTIFICATION_TAG = "PatrolRouteNotification";
    public static final int NOTIFICATION_ID = 12;

    Context mContext;

    public MissedRouteNotification() {
    }

    @Override
    public void setGcmNotificationData(Bundle bundle, Context context) {
        this.notification_data = bundle;
        this.mContext = context;
    }

    @Override
    public void displayNotification(String message) {


        NotificationCompat.Builder mBuilder = ACHelper.getNotificationBuilder(mContext);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Bundle.getString gives null for a key that is absent.
        String notification_title = notification_data.getString("notification_title");
        String notification_detail = notification_data.getString("notification_detail");

        mBuilder.setContentTitle(notification_title);
        mBuilder.setContentText(notification_detail);
        // Big text style shows the full detail when the notification is expanded, not just the
        // single collapsed line.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(notification_detail);
        mBuilder.setStyle(bigStyle);
        mBuilder.setAutoCancel(true);
        // With the fixed tag and ID, a replacement notification does not sound or vibrate again
        // while an earlier one is still showing.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // FLAG_UPDATE_CURRENT reuses any existing pending intent with request code 0 and replaces
        // its extras. FLAG_IMMUTABLE prevents other apps from filling in the intent.
        final PendingIntent pendingIntentYes = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntentYes);
        mNotificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public String getTitleString() {
        return notification_data.getString("notification_title");
    }

    @Override
    public Intent getNotificationIntent(TaskStackBuilder stackBuilder) {
        return null;
    }

    @Override
    public void modifyBundle() {

    }
}
