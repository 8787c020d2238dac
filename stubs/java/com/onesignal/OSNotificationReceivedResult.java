// Stand-in for the OneSignal push SDK: a push handed to the extender service (the project reads nothing from it).
package com.onesignal;

public class OSNotificationReceivedResult {
}
