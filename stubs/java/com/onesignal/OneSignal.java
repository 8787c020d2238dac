// Stand-in for the OneSignal push SDK: keeps the handlers in memory and makes a player id at init.
package com.onesignal;

import android.content.Context;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;
    private static String userId;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(userId));
    }

    // The stand-in's delivery path: a push arrives (through NotificationExtenderService).
    public static void handleNotificationReceived(OSNotification notification) {
        receivedHandler.notificationReceived(notification);
    }

    // The stand-in's delivery path: the user taps a push.
    public static void handleNotificationOpened(OSNotificationOpenResult result) {
        openedHandler.notificationOpened(result);
    }

    public static class Builder {
        private NotificationReceivedHandler received;
        private NotificationOpenedHandler opened;

        Builder() {
        }

        // Foreground pushes are not shown by the stand-in, so the option is not kept.
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public void init() {
            receivedHandler = received;
            openedHandler = opened;
            if (userId == null) {
                userId = UUID.randomUUID().toString();
            }
        }
    }
}
