/*
 * Posts local notifications that open either one merchant's screen or a merchant list screen. Both
 * public entry points look up a merchant asynchronously through the database manager. Inside the
 * success callback they fill in the app's label and icon, wrap the target activity intent in a
 * PendingIntent, pick a message and hand it all to showNotification. showNotification builds the
 * notification with a builder call suited to the device's API level and posts it. Every
 * notification is posted under id 0, so a newer one replaces whatever this class showed before.
 */
package com.cyvofen.android.services.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.ArrayList;
import java.util.List;

public class RBPNotificationSender {


    /**
     * Returns without posting when context is null or the id list is null or empty. A single id is
     * delegated to showMerchantNotification, which does not receive isLocationNotification. With
     * two or more ids only the first merchant is fetched, so it can be named in the location
     * message.
     */
    public static void showMultipleMerchantNotification(final List<String> merchantIds, final Context context, final boolean isLocationNotification, final String notificationMessage) {
        if (context == null || merchantIds == null || merchantIds.size() == 0) return;

        final String firstMerchantId = merchantIds.get(0);
        if (merchantIds.size() == 1) {
            showMerchantNotification(firstMerchantId, context, notificationMessage);
        } else {
            RBPApplication.getInstance().getDatabaseManager().merchant(firstMerchantId, new RBSBaseManager.Listener<RBSMerchant>() {
                @Override
                public void onSuccess(RBSMerchant merchant) {
                    // The list screen receives a copy of every id, including the first one that
                    // was looked up.
                    final ArrayList<String> merchantIdsParam = new ArrayList<>();
                    merchantIdsParam.addAll(merchantIds);
                    final PackageManager manager = context.getPackageManager();
                    final Intent appIntent = RBPMerchantListActivity.createStartActivityIntent(context, merchantIdsParam, isLocationNotification);

                    // These fallbacks are used when the package lookup throws: an empty title and
                    // the platform's default app icon.
                    CharSequence notificationTitle = "";
                    int notificationIcon = android.R.drawable.sym_def_app_icon;
                    try {
                        final ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
                        notificationTitle = manager.getApplicationLabel(appInfo);
                        notificationIcon = appInfo.icon;
                    } catch (final PackageManager.NameNotFoundException e) { }

                    try {
                        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching
                        // PendingIntent from this class, so a tap always delivers the newest
                        // intent extras.
                        final PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        String message = notificationMessage;
                        // For location notifications the caller's message is replaced by a string
                        // with the first merchant's name and the count of the others, so three ids
                        // give the name and 2. Otherwise notificationMessage is used as given.
                        if (isLocationNotification) {
                            Resources resources = context.getResources();
                            message = resources.getString(R.string.multipleMerchantLocationMessage, merchant.getName(), merchantIds.size() - 1);
                        }
                        showNotification(context, contentIntent, notificationIcon, notificationTitle, message);
                    } catch (final Exception e) {
                        RennozoLog.w("RBPNotificationSender", "showMultipleMerchantNotification", "failed");
                    }
                }

                @Override
                public void onFailure(RennozoException e) {
                    RennozoLog.w("RBPNotificationSender", "showMultipleMerchantNotification", "failed to get merchant");
                }
            });
        }
    }

    /**
     * Posts nothing when the lookup returns null or fails, because the failure callback is empty.
     */
    public static void showMerchantNotification(final String merchantId, final Context context, final String notificationMessage) {
        RBPApplication.getInstance().getDatabaseManager().merchant(merchantId, new RBSBaseManager.Listener<RBSMerchant>() {
            @Override
            public void onSuccess(RBSMerchant results) {
                if (results != null) {
                    final PackageManager manager = context.getPackageManager();
                    final Intent appIntent = RBPMerchantActivity.createStartActivityIntent(context, results);

                    CharSequence notificationTitle = "";
                    int notificationIcon = android.R.drawable.sym_def_app_icon;
                    try {
                        final ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
                        notificationTitle = manager.getApplicationLabel(appInfo);
                        notificationIcon = appInfo.icon;
                    } catch (final PackageManager.NameNotFoundException e) { }

                    try {
                        final PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        String message = notificationMessage;
                        // A null message is replaced by one built from the merchant's cashback
                        // text and name. Any non-null message, even an empty one, is shown as
                        // given.
                        if (notificationMessage == null) {
                            String cashback = RBPTextUtil.cashbackMessage(context, results);
                            Resources resources = context.getResources();
                            message = resources.getString(R.string.singleMerchantLocationMessage, cashback, results.getName());
                        }
                        showNotification(context, contentIntent, notificationIcon, notificationTitle, message);
                    } catch (final Exception e) {
                        RennozoLog.w("RBPNotificationSender", "showMerchantNotification", "failed");
                    }
                }
            }

            @Override
            public void onFailure(RennozoException e) {

            }
        });
    }

    private static void showNotification(final Context context, final PendingIntent intent, final int notificationIcon, final CharSequence title, final CharSequence message) {

        // Posts with the default notification sound, the message as ticker, collapsed text and
        // expanded big text, and the title in both views.
        NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(notificationIcon)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title))
                .setContentIntent(intent);

        Notification n = runBuilder(builder);
        // FLAG_AUTO_CANCEL is OR-ed into the built notification so it is dismissed once tapped,
        // and the flags the builder already set are kept.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(0, n);
    }

    @SuppressLint("NewApi")
    private static Notification runBuilder(NotificationCompat.Builder builder) {
        // Builder.build() is used from API 16 on and getNotification() below it. The lint
        // suppression covers this version-guarded call.
        if (Build.VERSION.SDK_INT < 16) {
            return builder.getNotification();
        } else  {
            return builder.build();
        }
    }

}
