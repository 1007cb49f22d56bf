/*
 * Base for notification types: a subclass receives the message Bundle through
 * setGcmNotificationData, then shows it or supplies the Intent to open. modifyBundle and
 * getTitleString read notification_data, and both callers set the data first; getTitleString
 * returns null without notification_title.
 */
package com.cymevo.visitor.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

public abstract class NotificationHandler {
    protected Bundle notification_data;

    public abstract void setGcmNotificationData(Bundle gcmNotificationData, Context mContext);

    public void modifyBundle() {
        // modify bundle and put notify_target
        notification_data.putInt("notify_target",Integer.parseInt(notification_data.getString("notify_choice")));
    }

    public String getTitleString() {
        // return title string
        if (notification_data.containsKey("notification_title")) {
            return notification_data.getString("notification_title");
        }
        return null;
    }

    public abstract void displayNotification(String notification_uid);

    public abstract Intent getNotificationIntent(TaskStackBuilder stackBuilder);
}
