/*
 * Maps a numeric notify_choice to its handler: 1005 gives StartRouteNotification, 1004 gives
 * MissedRouteNotification, and any other code gives null, which both callers check.
 */
package com.cymevo.visitor.gcm;

import com.cymevo.visitor.guardpatrol.MissedRouteNotification;
import com.cymevo.visitor.guardpatrol.StartRouteNotification;

public class NotificationFactory {
    public static NotificationHandler getHandler(Integer notification_choice) {
        if (notification_choice == 1005)
        {
            return new StartRouteNotification();
        }
        else if (notification_choice == 1004)
        {
            return new MissedRouteNotification();
        }
        return null;
    }
}
