/*
 * Holds the app's SDK managers, builds each one on first use and wires their dependencies: the
 * HTTP manager uses the store manager, and the session manager uses the HTTP, store and database
 * managers. On launch it reads the manifest meta-data, sets up OneSignal notification handlers and
 * asks the session manager for an application token; when that succeeds it runs a forced update
 * check. While one update check is running, a flag stops a second from starting. Each update check
 * is also throttled by time, and the local database is refreshed when it is missing or stale.
 * Support and legal links prefer values from the server configuration and fall back to string
 * resources. Starting the location service also schedules a repeating wake-up alarm, and stopping
 * it cancels that alarm.
 */
package com.cyvofen.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.rennozo.android.tracker.RennozoFlurryTracker;
import com.rennozo.android.tracker.RennozoTracker;
import com.rennozo.android.ui.RennozoBaseApplication;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.login.RBSSessionManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.store.RBSDatabaseManager;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSUserManager;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.services.notification.RBPOneSignalOpenedHandler;
import com.cyvofen.android.services.notification.RBPOneSignalReceiver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RBPApplication extends RennozoBaseApplication {
    private static final String TAG = RBPApplication.class.getSimpleName();

    /**
     * Filled in onCreate from the application's manifest meta-data.
     */
    private Bundle metaData;
    /**
     * A plain flag with no locking; the application only stores it for callers of the getter and
     * setter.
     */
    private boolean loadingScreenShown = false;

    // Managers are created lazily by their getters and held by the application
    private RBSStoreManager storeManager;
    private RBSDatabaseManager databaseManager;
    private RBSHttpManager httpManager;
    private RBSSessionManager sessionManager;
    private RBSUserManager userManager;
    private RBSMerchantManager merchantManager;

    /**
     * Set at the start of onCreate, so getInstance returns null until then.
     */
    private static RBPApplication instance;

    public static RBPApplication getInstance() {
        return instance;
    }

    public RBSStoreManager getStoreManager() {
        return getStoreManager(true);
    }

    /**
     * The first null check skips the lock once the manager exists. The second check, inside the
     * lock, stops two threads that both saw null from each building a manager. With create false
     * this only returns the current field, which may still be null.
     */
    public RBSStoreManager getStoreManager(boolean create) {
        if(create && storeManager == null) {
            this.getInitLock().lock();
            try {
                if(storeManager == null) storeManager = new RBSStoreManager(this);
            } finally {
                this.getInitLock().unlock();
            }
        }
        return storeManager;
    }

    public RBSDatabaseManager getDatabaseManager() {
        return getDatabaseManager(true);
    }

    public RBSDatabaseManager getDatabaseManager(boolean create) {
        if(create && databaseManager == null) {
            this.getInitLock().lock();
            try {
                // The database manager reports errors through the error manager from the base
                // application.
                if(databaseManager == null) databaseManager = new RBSDatabaseManager(getErrorManager(), this);
            } finally {
                this.getInitLock().unlock();
            }
        }
        return databaseManager;
    }

    public RBSHttpManager getHttpManager() {
        return getHttpManager(true);
    }

    public RBSHttpManager getHttpManager(boolean create) {
        if(create && httpManager == null) {
            this.getInitLock().lock();
            try {
                // Building the HTTP manager calls getStoreManager(), so the first request for HTTP
                // also creates the store manager if it is absent.
                if(httpManager == null) httpManager = new RBSHttpManager(this, getBaseUrl(), getBaseDbUrl(), getErrorManager(), getStoreManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return httpManager;
    }

    public RBSSessionManager getSessionManager() {
        return getSessionManager(true);
    }

    public RBSSessionManager getSessionManager(boolean create) {
        if(create && sessionManager == null) {
            this.getInitLock().lock();
            try {
                // This needs the HTTP, store and database managers, so the first call here can
                // build all of them. The client id and secret come from string resources.
                if(sessionManager == null) sessionManager = new RBSSessionManager(this, getHttpManager(), getStoreManager(), getDatabaseManager(), getErrorManager(), getClientId(), getClientSecret());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return sessionManager;
    }

    public RBSUserManager getUserManager() {
        return getUserManager(true);
    }

    public RBSUserManager getUserManager(boolean create) {
        if(create && userManager == null) {
            this.getInitLock().lock();
            try {
                // The user and merchant managers share the same HTTP and store manager instances
                // as the session manager.
                if(userManager == null) userManager = new RBSUserManager(this, getHttpManager(), getStoreManager(), getErrorManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return userManager;
    }

    public RBSMerchantManager getMerchantManager() {
        return getMerchantManager(true);
    }

    public RBSMerchantManager getMerchantManager(boolean create) {
        if(create && merchantManager == null) {
            this.getInitLock().lock();
            try {
                if(merchantManager == null) merchantManager = new RBSMerchantManager(this, getHttpManager(), getStoreManager(), getErrorManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return merchantManager;
    }

    /**
     * Resource strings are read again on every call, not cached.
     */
    public String getBaseUrl() {
        return getString(R.string.rbs_url);
    }

    public String getBaseDbUrl() {
        return getString(R.string.rbs_dburl);
    }

    public String getClientId() {
        return getString(R.string.rbp_client_id);
    }

    public String getClientSecret() {
        return getString(R.string.rbp_client_secret);
    }

    public String getFacebookId() {
        return getString(R.string.rbs_facebook_app_id);
    }

    public String getSupportPhone() {
        // A server value is used when present. For example, with no configuration stored yet, or
        // with a null contact phone, the supportPhone resource is returned. The getters below
        // follow the same rule for their own fields.
        RBSConfiguration config = this.getStoreManager().getConfiguration();
        if(config == null || config.getContactPhone() == null) {
            return getString(R.string.supportPhone);
        }
        else {
            return config.getContactPhone();
        }
    }

    public String getSupportEmail() {
        RBSConfiguration config = this.getStoreManager().getConfiguration();
        if(config == null || config.getContactEmail() == null) {
            return getString(R.string.supportEmail);
        }
        else {
            return config.getContactEmail();
        }

    }

    public String getSupportUrl() {
        RBSConfiguration config = this.getStoreManager().getConfiguration();
        if(config == null || config.getContactUrl() == null) {
            return getString(R.string.supportUrl);
        }
        else {
            return config.getContactUrl();
        }
    }


    public String getPrivacyUrl() {
        RBSConfiguration config = this.getStoreManager().getConfiguration();
        if(config == null || config.getPrivacyUrl() == null) {
            return getString(R.string.privacyUrl);
        }
        else {
            return config.getPrivacyUrl();
        }
    }
    public String getTermsUrl() {
        RBSConfiguration config = this.getStoreManager().getConfiguration();
        if(config == null || config.getTermsConditionsUrl() == null) {
            return getString(R.string.termsUrl);
        }
        else {
            return config.getTermsConditionsUrl();
        }
    }
    public String getReferTermsUrl() {
        RBSConfiguration config = this.getStoreManager().getConfiguration();
        if(config == null || config.getReferConditionsUrl() == null) {
            return getString(R.string.referTermsUrl);
        }
        else {
            return config.getReferConditionsUrl();
        }
    }

    @Override
    protected RennozoTracker buildTracker() {
        // Analytics events go to Flurry, keyed by the API key resource and tagged with the
        // installed version name.
        return new RennozoFlurryTracker(getString(R.string.rbs_flurry_api_key), getAppVersionName());
    }

    /**
     * Returns an empty string when the package lookup throws; the exception is swallowed.
     */
    private String getAppVersionName() {
        String appVersionName = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersionName = pInfo.versionName;

        } catch (Exception ex) {
        }
        return appVersionName;
    }

    /**
     * Guarded by synchronized(this). It stays true from the start of a check until that check
     * finishes or is found unnecessary.
     */
    private boolean checkingForUpdates = false;
    /**
     * Set only when a request is actually sent to the session manager; it throttles later checks
     * to one per two hours.
     */
    private Calendar lastUpdatesTimestamp = null;
    /**
     * The two-hour throttle applies even when force is true. For example, with the last request at
     * 10:00 and a forced call at 11:30, the cutoff is 09:30, and 10:00 is after it, so the call
     * only clears the flag.
     */
    public void checkForUpdates(boolean force) {
        synchronized (this) {
            if(checkingForUpdates) {
                return;
            }
            checkingForUpdates = true;
        }

        // The referral step runs whenever a user token exists, before the throttle test, so it
        // still happens on calls that end up skipping the update.
        if(this.getStoreManager().getUserToken() != null) {
            this.applyReferralCodeIfNeeded();
        }

        Calendar timestamp = Calendar.getInstance();
        timestamp.add(Calendar.HOUR, -2);
        if(lastUpdatesTimestamp != null && lastUpdatesTimestamp.after(timestamp)) {
            synchronized (this) {
                checkingForUpdates = false;
            }
        }
        else {
            // The database counts as fresh only if it exists and its stored update time is within
            // the last 24 hours. A stored time from 30 hours ago is before the cutoff, so
            // needUpdate stays true.
            Calendar storeDate = this.getStoreManager().getDatabaseUpdateTimestamp();
            timestamp = Calendar.getInstance();
            timestamp.add(Calendar.HOUR, -24);
            boolean needUpdate = true;
            // If the database file is missing, any stored timestamp is ignored and the case is
            // treated like a first install.
            if(! getDatabaseManager().exists()) {
                storeDate = null;
            }

            if(storeDate != null) {
                if(storeDate.after(timestamp)) {
                    needUpdate = false;
                }
            }
            if(storeDate == null) {
                // With no usable timestamp, the old database is removed, a full update is
                // requested and storeDate is passed on as null.
                getDatabaseManager().deleteDatabase();
                needUpdate = true;
            }
            if(force || needUpdate) {
                // A final copy is needed for the anonymous listener to use. With force set and a
                // fresh database it is false, so the stored update time is left unchanged.
                final boolean updateDatabase = needUpdate;
                lastUpdatesTimestamp = Calendar.getInstance();
                RennozoLog.d(TAG, "checkForUpdates", "making manager updates call");
                if(needUpdate) {
                    RennozoLog.d(TAG, "checkForUpdates", "updating database");
                }

                // Both callbacks clear the flag, so a failed request does not block later checks.
                // Because lastUpdatesTimestamp is already set, a failure still counts toward the
                // two-hour throttle.
                this.getSessionManager().checkForUpdates(storeDate, needUpdate, new RBSBaseManager.Listener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if(updateDatabase) {
                            getStoreManager().setDatabaseUpdateTimestamp();
                        }
                        checkForUpdatesComplete();
                    }

                    @Override
                    public void onFailure(RennozoException e) {
                        checkForUpdatesComplete();
                    }
                });

            }
            else {
                synchronized (this) {
                    checkingForUpdates = false;
                }
            }
        }
    }

    private void checkForUpdatesComplete() {
        synchronized (this) {
            checkingForUpdates = false;
        }
    }

    public void applyReferralCodeIfNeeded() {
        // The session manager decides whether a code is pending and returns null otherwise. The
        // code is sent as the account's "referrer" field.
        String referralCode = this.getSessionManager().getReferralCodeIfNeeded();
        if(referralCode != null) {
            Map<String, String> updates = new HashMap<String, String>();
            updates.put("referrer", referralCode);
            this.getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {
                @Override
                public void onSuccess(RBSAccount result) {
                    // The stored referral-set flag records the outcome of the account update: true
                    // on success, false on failure.
                    getStoreManager().setReferralSet(true);
                }

                @Override
                public void onFailure(RennozoException e) {
                    getStoreManager().setReferralSet(false);
                }
            });
        }
    }

    public void applyOneSignalPlayerId() {
        OSPermissionSubscriptionState state = OneSignal.getPermissionSubscriptionState();
        // The OneSignal user id is null until the device has registered with OneSignal, and in
        // that case nothing is sent.
        String oneSignalPlayerId = state.getSubscriptionStatus().getUserId();
        if(oneSignalPlayerId != null) {
            Map<String, String> updates = new HashMap<String, String>();
            updates.put("onesignal_player_id", oneSignalPlayerId);

            this.getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {
                // The result is ignored either way; the player id is simply sent again on the next
                // call.
                @Override
                public void onSuccess(RBSAccount result) {

                }

                @Override
                public void onFailure(RennozoException e) {

                }
            });
        }
    }

    public boolean isLoadingScreenShown() {
        return loadingScreenShown;
    }

    public void setLoadingScreenShown(boolean loadingScreenShown) {
        this.loadingScreenShown = loadingScreenShown;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so that code reached during startup can already use
        // getInstance.
        instance = this;

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            String errMsg = "Failed to load application meta-data";
            RennozoLog.e(TAG, "onCreate", errMsg, e);
            // Missing meta-data is treated as fatal, and the app stops with a RuntimeException.
            throw(new RuntimeException(errMsg));
        }

        // Notifications that arrive while the app is in the foreground are still shown as system
        // notifications. Both handlers get the application context rather than an activity.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .setNotificationReceivedHandler(new RBPOneSignalReceiver(this.getApplicationContext()))
            .setNotificationOpenedHandler(new RBPOneSignalOpenedHandler(this.getApplicationContext(), this))
            .init();

        //check the application token
        this.getSessionManager().applicationToken(new RBSBaseManager.Listener<Void>() {
            @Override
            public void onSuccess(Void result) {
                //when the token call succeeds, check for updates, force it
                checkForUpdates(true);
            }
            // If the token request fails, nothing is done, so no update check runs at this launch.
            @Override
            public void onFailure(RennozoException e) {}
        });

        getTracker();
        // A Flurry session is opened only around the launch event and closed right after it.
        FlurryAgent.onStartSession(this, "RBPApplication");
        getTracker().logEvent(this, "App: Launched");
        FlurryAgent.onEndSession(this);
    }

    public void startLocationService() {
        try {
            // When the service reports that it is already running, nothing is started and no
            // second alarm is scheduled.
            if (!(RBPLocationService.isRunning())) {

                Intent locationServiceIntent = new Intent(this, RBPLocationService.class);
                startService(locationServiceIntent);

                // initiate alarm for every 5 minutes
                Intent intent = new Intent(this, RBPLocationService.class);
                // The extra tells the service that this start comes from the alarm rather than
                // from the direct start above.
                intent.putExtra("geolocationCommand", "wakeup");

                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
                // this service, so only one alarm schedule is kept.
                PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // 5 * 60 * 1000 = 300000 ms, which is five minutes. The first wake-up is five
                // minutes from now, and the same value is the interval.
                long dt = 5 * 60 * 1000;
                // RTC_WAKEUP wakes the device. Because the alarm is inexact, the system may batch
                // wake-ups and shift them from the exact five-minute marks.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + dt, dt, pending);
            }
        } catch (Exception ex) {
            // Any failure is only logged at debug level, and the caller is not told.
            Log.d("RBPApplication", "could not start location service");
        }
    }

    public void stopLocationService() {
        try {
            // The repeating wake-up alarm is cancelled too, so the service stays stopped.
            if (RBPLocationService.isRunning()) {
                Intent locationServiceIntent = new Intent(this, RBPLocationService.class);
                stopService(locationServiceIntent);
            }
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // Intent matching ignores extras, so this pending intent with request code 0 matches
            // the one created with the "wakeup" extra, and the cancel removes that alarm.
            alarmManager.cancel(PendingIntent.getService(this, 0, new Intent(this, RBPLocationService.class), 0));
        } catch (Exception ex) {
            Log.d("RBPApplication", "could not stop location service");
        }
    }
}
