// Stand-in for the OneSignal push SDK: a received push.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
