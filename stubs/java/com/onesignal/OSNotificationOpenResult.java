// Stand-in for the OneSignal push SDK: a tapped push.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
