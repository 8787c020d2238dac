/*
 * Drives authentication and session upkeep over RBSHttpManager. Token grants go through
 * requestToken, whose handler runs on the HTTP worker thread and writes tokens to RBSStoreManager.
 * Every outcome reaches the caller's listener on the main thread through succeed, failOnMain or
 * executeOnMain. applicationToken chains an application grant with a refresh of an expired user
 * token, checkForUpdates chains configuration with the optional merchant download, and the login
 * methods store the user token and username. Being logged in means only that a user token is
 * stored.
 */
package com.cyvofen.android.sdk.managers.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSVoidResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.store.RBSDatabaseManager;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Tokens (application and user), the server configuration, the merchant database refresh and
 * push notification reports. Listeners are called on the main thread.
 */
public class RBSSessionManager extends RBSBaseManager {

    /**
     * Broadcast locally when applicationToken replaced an expired user token.
     */
    public static final String TOKEN_REFRESHED_ACTION = "com.cyvofen.android.TokenRefreshed";

    /**
     * Joined to the API URL and posted form-encoded by requestToken.
     */
    private static final String TOKEN_URI = "oauth/token";
    private static final String CONFIGURATION_URI = "configuration";
    // Joined to the db URL.
    private static final String MERCHANTS_DB_URI = "merchants";
    /**
     * Format patterns where the notification id fills %s, e.g. "notifications/42/seen".
     */
    private static final String SEEN_URI = "notifications/%s/seen";
    private static final String OPENED_URI = "notifications/%s/opened";

    private Context context;
    private RBSHttpManager httpManager;
    private RBSStoreManager storeManager;
    private RBSDatabaseManager databaseManager;
    private RennozoErrorManager errorManager;
    /**
     * Sent as client credentials by applicationToken.
     */
    private String clientId;
    private String clientSecret;

    public RBSSessionManager(Context context, RBSHttpManager httpManager, RBSStoreManager storeManager, RBSDatabaseManager databaseManager,
                             RennozoErrorManager errorManager, String clientId, String clientSecret) {
        this.context = context;
        this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.databaseManager = databaseManager;
        this.errorManager = errorManager;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Gets and stores a new application token. A stored user token that has expired is then
     * refreshed; if that fails the old user token stays and the call still succeeds.
     */
    public void applicationToken(final Listener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "client_credentials");
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);

        // The handler runs on the HTTP worker, so the token is stored before any main-thread
        // callback.
        requestToken(params, listener, new TokenHandler() {
            @Override
            public void onToken(RBSToken token) {
                storeManager.setApplicationToken(token);
                RBSToken userToken = storeManager.getUserToken();
                // Refresh only when a refresh token exists and the token is past expiry in epoch
                // seconds. One created at 1000 with lifetime 3600 stays valid while now is at most
                // 4600; at 4601 it is refreshed.
                if (userToken == null || userToken.getRefreshToken() == null
                        || userToken.getCreatedAt() + userToken.getExpiresIn() >= System.currentTimeMillis() / 1000) {
                    succeed(listener);
                    return;
                }

                Map<String, String> refresh = new HashMap<String, String>();
                refresh.put("grant_type", "refresh_token");
                refresh.put("refresh_token", userToken.getRefreshToken());
                // The refresh grant goes out with the application token just stored, since
                // requestToken passes userToken false.
                requestToken(refresh, new Listener<Void>() {
                    // Empty because success arrives through the TokenHandler; this listener only
                    // receives failures.
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onFailure(RennozoException e) {
                        // A failed refresh still reports success, without the broadcast, because
                        // the application token was stored.
                        listener.onSuccess(null);
                    }
                }, new TokenHandler() {
                    @Override
                    public void onToken(RBSToken token) {
                        storeManager.setUserToken(token);
                        // The broadcast is sent only on this path, after the new user token is
                        // stored.
                        executeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TOKEN_REFRESHED_ACTION));
                                listener.onSuccess(null);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Stores the server configuration, and when updateDatabase is true replaces the merchant
     * database with the server's merchants.
     */
    public void checkForUpdates(Calendar lastUpdate, final boolean updateDatabase, final Listener<Void> listener) {
        // Fetched with the application token. The answer is a list, and only its first entry is
        // kept; an empty or null list leaves the stored configuration unchanged.
        httpManager.executeRequest(CONFIGURATION_URI, 0, null, new RBSHttpManager.Listener<List<RBSConfiguration>>() {
            @Override
            public void onSuccess(List<RBSConfiguration> result, int records, Map<String, String> links) {
                if (result != null && result.size() > 0) {
                    storeManager.setConfiguration(result.get(0));
                }
                // The database step runs only after the configuration succeeded, so a
                // configuration failure skips it.
                if (updateDatabase) {
                    updateDatabase(listener);
                } else {
                    succeed(listener);
                }
            }

            @Override
            public void onFailure(RennozoException e) {
                failOnMain(listener, e);
            }
        }, new TypeReference<List<RBSConfiguration>>() {}, false);
    }

    private void updateDatabase(final Listener<Void> listener) {
        // The final true joins "merchants" to the db URL instead of the API URL.
        httpManager.executeRequest(MERCHANTS_DB_URI, 0, null, new RBSHttpManager.Listener<List<RBSMerchant>>() {
            @Override
            public void onSuccess(List<RBSMerchant> result, int records, Map<String, String> links) {
                try {
                    // Runs on the HTTP worker thread; result can be null when the body was blank,
                    // and any exception from saving is wrapped as Generic.
                    databaseManager.saveMerchants(result);
                } catch (Exception e) {
                    RennozoException ex = errorManager.createException(RBSErrorType.Generic.getCode());
                    ex.initCause(e);
                    failOnMain(listener, ex);
                    return;
                }
                succeed(listener);
            }

            @Override
            public void onFailure(RennozoException e) {
                failOnMain(listener, e);
            }
        }, new TypeReference<List<RBSMerchant>>() {}, false, true);
    }

    /**
     * Signs in with email and password; bad credentials fail with InvalidCredentials.
     */
    public void login(String username, String password, Listener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        // The username is stored on success; the social logins pass null, clearing any earlier
        // one.
        userLogin(params, username, listener);
    }

    public void loginFacebook(String accessToken, Listener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "facebook");
        params.put("access_token", accessToken);
        userLogin(params, null, listener);
    }

    public void loginGoogle(String token, Listener<Void> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "google");
        params.put("access_token", token);
        userLogin(params, null, listener);
    }

    private void userLogin(Map<String, String> params, final String username, final Listener<Void> listener) {
        requestToken(params, new Listener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(RennozoException e) {
                // Runs on the main thread inside failOnMain's post; only 401 is mapped, and Server
                // or Generic errors pass through unchanged.
                if (e.getCode() == RBSErrorType.NotAuthorized.getCode()) {
                    e = errorManager.createException(RBSErrorType.InvalidCredentials.getCode());
                }
                listener.onFailure(e);
            }
        }, new TokenHandler() {
            @Override
            public void onToken(RBSToken token) {
                // Token then username are stored on the worker thread before succeed posts the
                // callback.
                storeManager.setUserToken(token);
                storeManager.setUsername(username);
                succeed(listener);
            }
        });
    }

    /**
     * Local only, with no server call; afterwards isLoggedIn is false and requests fall back to
     * the application token.
     */
    public void logout() {
        storeManager.setUserToken(null);
        storeManager.setUsername(null);
    }

    public boolean isLoggedIn() {
        // True for any stored user token, expired or not.
        return storeManager.getUserToken() != null;
    }

    public String getReferralCodeIfNeeded() {
        return storeManager.getReferralCodeIfNeeded();
    }

    public void userSeenPushNotification(String id, Listener<Void> listener) {
        post(String.format(SEEN_URI, id), listener);
    }

    public void userOpenedPushNotification(String id, Listener<Void> listener) {
        post(String.format(OPENED_URI, id), listener);
    }

    private void post(String url, final Listener<Void> listener) {
        // POST with no params sends an empty form body and the user's token when one is stored;
        // the response body is not parsed.
        httpManager.executeRequest(url, 1, null, new RBSHttpManager.Listener<RBSVoidResponse>() {
            @Override
            public void onSuccess(RBSVoidResponse result, int records, Map<String, String> links) {
                succeed(listener);
            }

            @Override
            public void onFailure(RennozoException e) {
                failOnMain(listener, e);
            }
        }, new TypeReference<RBSVoidResponse>() {}, true);
    }

    /**
     * Success path of requestToken, called on the HTTP worker thread with the first token of the
     * answer.
     */
    private interface TokenHandler {
        void onToken(RBSToken token);
    }

    /**
     * Posts a token grant with the application token. The handler gets the token on the
     * background thread; failures (an empty answer is a Server error) reach failed on the main
     * thread.
     */
    private void requestToken(Map<String, String> params, final Listener<Void> failed, final TokenHandler handler) {
        httpManager.executeRequest(TOKEN_URI, 1, params, new RBSHttpManager.Listener<List<RBSToken>>() {
            @Override
            public void onSuccess(List<RBSToken> result, int records, Map<String, String> links) {
                // A blank body leaves result null, so it lands here as a Server error too.
                if (result == null || result.isEmpty()) {
                    failOnMain(failed, errorManager.createException(RBSErrorType.Server.getCode()));
                } else {
                    // Only the first token is used; later entries are ignored.
                    handler.onToken(result.get(0));
                }
            }

            @Override
            public void onFailure(RennozoException e) {
                failOnMain(failed, e);
            }
        }, new TypeReference<List<RBSToken>>() {}, false);
    }

    /**
     * Posts onSuccess(null) to the main looper, so the callback runs on the UI thread even when
     * called from a worker.
     */
    private void succeed(final Listener<Void> listener) {
        executeOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(null);
            }
        });
    }
}
