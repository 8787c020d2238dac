package com.cyvofen.android.services.notification;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

/**
 * Passes every received push through, so OneSignal shows it unchanged.
 */
public class RBPOneSignalNotificationExtenderService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        /*
          If this method returns true means your code handled displaying a notification itself.
          If this method returns false, OneSignal will create and display the notification.
         */

        return false;
    }

}
