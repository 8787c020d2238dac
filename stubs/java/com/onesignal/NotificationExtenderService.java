// Stand-in for the OneSignal push SDK: the service that may take over showing a push; the stand-in shows none.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    // The stand-in's delivery path: a push arrives as a start carrying its "notificationID"; one the
    // service does not take over goes on to the received handler.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.notificationID = intent.getStringExtra("notificationID");
        if (!onNotificationProcessing(new OSNotificationReceivedResult())) {
            OneSignal.handleNotificationReceived(notification);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
