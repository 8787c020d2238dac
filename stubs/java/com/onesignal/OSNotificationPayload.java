// Stand-in for the OneSignal push SDK: a push's content.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public JSONObject additionalData;
}
