/*
 * Stand-in for the Azure Notification Hubs notifications-handler library
 * (com.microsoft.windowsazure.notifications). No registry this build reaches serves it. The app
 * only subclasses NotificationsHandler (fcm/NotificationHandler.java) and overrides onReceive;
 * nothing in the app hands notifications to it.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of a handler that is given each push notification's payload.
 */
public abstract class NotificationsHandler {

    /**
     * Called with the payload of a received notification.
     */
    public abstract void onReceive(Context context, Bundle bundle);
}
