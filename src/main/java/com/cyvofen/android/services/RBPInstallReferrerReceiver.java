package com.cyvofen.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvofen.android.RBPApplication;

import java.net.URLDecoder;

/**
 * Keeps the referral code from the store's com.android.vending.INSTALL_REFERRER broadcast. The
 * "referrer" extra is either the code itself ("REF123") or a query string whose "referrer" or
 * "ref" key holds it ("utm_source=x&referrer=REF123").
 */
public class RBPInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String code = parseReferralCode(intent.getStringExtra("referrer"));
        if (code != null) {
            ((RBPApplication) context.getApplicationContext()).getStoreManager().setReferralCode(code);
        }
    }

    static String parseReferralCode(String referrer) {
        if (referrer == null) {
            return null;
        }

        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (Exception e) {
            // keep it as given
        }

        if (referrer.indexOf('=') < 0) {
            return referrer.length() > 0 ? referrer : null;
        }

        for (String pair : referrer.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                String key = pair.substring(0, i);
                String value = pair.substring(i + 1);
                if ((key.equals("referrer") || key.equals("ref")) && value.length() > 0) {
                    return value;
                }
            }
        }

        return null;
    }
}
