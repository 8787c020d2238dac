/*
 * Turns a tapped push notification into navigation. notificationOpened first reports the open to
 * the session manager. Only when additional data is present and push is enabled in the store
 * manager does it dispatch on the type code to a handler. The handler reads an id array or URL
 * from the data, sometimes resolves a merchant or product asynchronously, and starts the target
 * activity with the "params" object attached as a string map. Malformed or missing fields end the
 * flow quietly, apart from printed stack traces.
 */
package com.cyvofen.android.services.notification;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.notification.RBPNotificationWebActivity;
import com.cyvofen.android.ui.notification.RBPOfferListActivity;
import com.cyvofen.android.ui.notification.RBPProductListActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes a tapped OneSignal notification to a screen by the "t" field of its additional data.
 * Screens are started from the Application, so every intent carries FLAG_ACTIVITY_NEW_TASK.
 */
public class RBPOneSignalOpenedHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * Used to build intents and to reach the package manager; the activities themselves are
     * started through application.
     */
    Context context;
    Application application;

    public RBPOneSignalOpenedHandler(Context context, Application application) {
        this.context = context;
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // The open is reported before any payload checks, so it is sent even when push is disabled
        // or the data is missing. The listener ignores both outcomes.
        String notificationId = result.notification.payload.notificationID;

        RBPApplication.getInstance().getSessionManager().userOpenedPushNotification(notificationId, new RBSBaseManager.Listener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onFailure(RennozoException e) {

            }
        });

        OSNotificationPayload payload = result.notification.payload;
        // A null data object ends handling after the open report.
        JSONObject data = payload.additionalData;
        if (data != null) {
            try {
                // With push disabled no activity is started from here, though the open was already
                // reported.
                boolean isPushEnabled = RBPApplication.getInstance().getStoreManager().isPushEnabled();
                if (isPushEnabled) {
                    // getString throws when "t" is absent, which jumps to the catch and starts
                    // nothing. Codes "1" to "5" pick the merchant, offer, product, web and refer
                    // handlers. Any other value, such as "0", falls back to simply launching the
                    // app.
                    String type = data.getString("t");
                    if ("1".equals(type)) {
                        handleMerchantNotificationIntent(context, data, payload);
                    } else if ("2".equals(type)) {
                        handleOfferNotificationIntent(context, data, payload);
                    } else if ("3".equals(type)) {
                        handleProductNotificationIntent(context, data, payload);
                    } else if ("4".equals(type)) {
                        handleWebNotificationIntent(context, data, payload, application);
                    } else if ("5".equals(type)) {
                        handleReferNotificationIntent(context, data, payload);
                    } else {
                        handleGenericNotificationIntent(context, payload);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a string map from the optional "params" object, and the map is empty when that object
     * is absent or not an object. getString converts non-string values, so {"page": 2} yields
     * "page" mapped to "2". A key that still fails is dropped.
     */
    private HashMap<String, String> getParamsMap(JSONObject data) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        try {
            JSONObject params = data.getJSONObject("params");
            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    String value = params.getString(key);
                    paramsMap.put(key, value);
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

    /**
     * Starts the package's launcher intent, which opens the app's entry screen; the payload is not
     * read.
     */
    private void handleGenericNotificationIntent(Context context, OSNotificationPayload payload) {
        PackageManager manager = context.getPackageManager();
        Intent appIntent = manager.getLaunchIntentForPackage(context.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(appIntent);
    }

    private void handleReferNotificationIntent(Context context, JSONObject data, OSNotificationPayload payload) {
        // Opens the home screen with true and the params map, without reading any ids.
        Intent appIntent = RBPHomeActivity.createStartActivityIntent(context, true, getParamsMap(data)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(appIntent);
    }

    /**
     * Needs a "u" URL; without it the JSONException is printed and nothing opens. The params are
     * appended as query parameters, and the notification title is passed along with the URL.
     */
    private void handleWebNotificationIntent(Context context, JSONObject data, OSNotificationPayload payload, Application application) {
        try {
            String url = data.getString("u");
            url = getUrlWithParams(url, getParamsMap(data));
            Intent appIntent = RBPNotificationWebActivity.createStartActivityIntent(context, url, payload.title).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(appIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleMerchantNotificationIntent(Context context, JSONObject data, OSNotificationPayload payload) {
        try {
            // "m" is read as text and parsed as a JSON array of ids, e.g. "[\"12\",\"34\"]". An
            // empty value returns, and text that is not an array also returns quietly without
            // reaching the outer catch.
            String json = data.getString("m");
            if (json == null || json.length() == 0) return;

            List<String> merchantIds = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for(int i = 0; i < jsonArray.length(); i++) {
                    String merchantId = jsonArray.getString(i);
                    if (merchantId != null) {
                        merchantIds.add(merchantId);
                    }
                }

            } catch (JSONException e) {
                return;
            }

            if (merchantIds.isEmpty()) return;

            final String firstMerchantId = merchantIds.get(0);
            // One id opens that merchant's screen directly, and two or more open the list, so
            // ["12","34"] goes to handleMultipleMerchantIntent.
            if (merchantIds.size() == 1) {
                handleSingleMerchantIntent(context, data, payload, firstMerchantId);
            } else {
                handleMultipleMerchantIntent(context, data, payload, merchantIds);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleSingleMerchantIntent(Context context, JSONObject data, OSNotificationPayload payload, String merchantId) {
        // The screen starts only after the merchant is found, and a null result or a failed lookup
        // does nothing. The params map is attached under the "params" extra as a HashMap.
        RBPApplication.getInstance().getDatabaseManager().merchant(merchantId, new RBSBaseManager.Listener<RBSMerchant>() {
            @Override
            public void onSuccess(RBSMerchant results) {
                if (results != null) {
                    Intent appIntent = RBPMerchantActivity.createStartActivityIntent(context, results).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appIntent.putExtra("params", getParamsMap(data));
                    application.startActivity(appIntent);
                }
            }

            @Override
            public void onFailure(RennozoException e) {

            }
        });
    }

    private void handleMultipleMerchantIntent(Context context, JSONObject data, OSNotificationPayload payload, List<String> merchantIds) {
        if (context == null || merchantIds == null || merchantIds.size() == 0) return;

        final String firstMerchantId = merchantIds.get(0);
        // The list opens only once the first merchant's lookup succeeds; a failed lookup is logged
        // and nothing opens. The list gets every id and false as its location flag.
        RBPApplication.getInstance().getDatabaseManager().merchant(firstMerchantId, new RBSBaseManager.Listener<RBSMerchant>() {
            @Override
            public void onSuccess(RBSMerchant merchant) {
                ArrayList<String> merchantIdsParam = new ArrayList<>();
                merchantIdsParam.addAll(merchantIds);
                Intent appIntent = RBPMerchantListActivity.createStartActivityIntent(context, merchantIdsParam, false).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.putExtra("params", getParamsMap(data));
                application.startActivity(appIntent);
            }

            @Override
            public void onFailure(RennozoException e) {
                RennozoLog.w("RBPNotificationSender", "showMultipleMerchantNotification", "failed to get merchant");
            }
        });
    }

    private void handleOfferNotificationIntent(Context context, JSONObject data, OSNotificationPayload payload) {
        try {
            // Uses the same array format as "m". Unlike merchants and products, any non-empty
            // list, even a single id, opens the offer list screen.
            String json = data.getString("o");
            if (json == null || json.length() == 0) return;

            List<String> offerIds = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for(int i = 0; i < jsonArray.length(); i++) {
                    String offerId = jsonArray.getString(i);
                    if (offerId != null) {
                        offerIds.add(offerId);
                    }
                }

            } catch (JSONException e) {
                return;
            }

            // An empty array such as "[]" ends here without starting anything.
            if (context == null || offerIds == null || offerIds.size() == 0) return;

            ArrayList<String> offerIdsParam = new ArrayList<>();
            offerIdsParam.addAll(offerIds);

            Intent appIntent = RBPOfferListActivity.createStartActivityIntent(context, offerIdsParam).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("params", getParamsMap(data));
            application.startActivity(appIntent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleProductNotificationIntent(Context context, JSONObject data, OSNotificationPayload payload) {
        try {
            String json = data.getString("p");
            if (json == null || json.length() == 0) return;

            List<String> productIds = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for(int i = 0; i < jsonArray.length(); i++) {
                    String productId = jsonArray.getString(i);
                    if (productId != null) {
                        productIds.add(productId);
                    }
                }

            } catch (JSONException e) {
                return;
            }

            // Exactly one id resolves the product first. Any other count, including zero from
            // "[]", goes to handleMultipleProductIntent, whose guard then returns without starting
            // anything.
            if (productIds.size() == 1) {
                handleSingleProductIntent(productIds.get(0), context, data);
            } else {
                handleMultipleProductIntent(productIds, context, data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleSingleProductIntent(String productId, Context context, JSONObject data) {
        // The product is fetched through the merchant manager, and the comparison screen starts
        // from inside the success callback; a failed lookup opens nothing.
        RBPApplication.getInstance().getMerchantManager().product(productId, new RBSBaseManager.Listener<RBSProduct>() {
            @Override
            public void onSuccess(RBSProduct results) {
                Intent appIntent = RBPProductComparisonActivity.createStartActivityIntent(context, results).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.putExtra("params", getParamsMap(data));
                application.startActivity(appIntent);
            }

            @Override
            public void onFailure(RennozoException e) {

            }
        });
    }

    private void handleMultipleProductIntent(List<String> productIds, Context context, JSONObject data) {
        if (context == null || productIds == null || productIds.size() == 0) return;

        ArrayList<String> productIdsParam = new ArrayList<>();
        productIdsParam.addAll(productIds);

        // Several ids go straight to the list screen without any lookup, with the params attached
        // as in the other handlers.
        Intent appIntent = RBPProductListActivity.createStartActivityIntent(context, productIdsParam).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.putExtra("params", getParamsMap(data));
        application.startActivity(appIntent);
    }

    /**
     * Appends each param as an encoded query parameter after any existing query, so "page?a=1"
     * with {b: "2"} becomes "page?a=1&b=2". The parameter order follows the HashMap, not the
     * payload.
     */
    private String getUrlWithParams(String url, HashMap<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

}
