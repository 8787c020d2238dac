/*
 * Implements OneSignal's received-notification callback, passing only the payload's notification
 * id onward.
 */
package com.cyvofen.android.services.notification;

import android.content.Context;

import com.rennozo.android.error.RennozoException;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;

/*
 Reports each received push notification to the session manager as seen.
 */
public class RBPOneSignalReceiver implements OneSignal.NotificationReceivedHandler {

    Context context;

    public RBPOneSignalReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        String notificationId = notification.payload.notificationID;

        // Both listener callbacks are empty, so the outcome of the report is ignored and a failure
        // is neither retried nor surfaced.
        RBPApplication.getInstance().getSessionManager().userSeenPushNotification(notificationId, new RBSBaseManager.Listener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onFailure(RennozoException e) {

            }
        });
    }

}
