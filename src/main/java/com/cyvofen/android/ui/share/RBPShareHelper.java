/*
 * Builds the share intents for four channels and reports which of them this device can use.
 * getShareProviders probes the Twitter, email and SMS intents with empty text, since only whether
 * some activity resolves them matters, and checks the app's Facebook id for Facebook. The share
 * methods then start the same intents filled with the real message and link. Only providers
 * returned by getShareProviders should be offered, because startActivity throws
 * ActivityNotFoundException when nothing resolves an intent.
 */
package com.cyvofen.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvofen.android.RBPApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Sharing a message and a link through Twitter (web intent), Facebook (RBPFacebookShareActivity),
 * email and SMS.
 */
public class RBPShareHelper {
    public static final String ProviderTwitter = "twitter";
    public static final String ProviderFacebook = "facebook";
    public static final String ProviderEmail = "email";
    public static final String ProviderSMS = "sms";

    /**
     * Facebook when the app has a Facebook id; the others when an installed app handles them.
     */
    public static Set<String> getShareProviders(Context context) {
        Set<String> providers = new HashSet<String>();
        if (canHandle(context, twitterIntent("", ""))) {
            providers.add(ProviderTwitter);
        }
        String facebookId = RBPApplication.getInstance().getFacebookId();
        // A null or empty Facebook id leaves Facebook out of the set.
        if (facebookId != null && facebookId.length() > 0) {
            providers.add(ProviderFacebook);
        }
        if (canHandle(context, emailIntent("", "", ""))) {
            providers.add(ProviderEmail);
        }
        if (canHandle(context, smsIntent("", ""))) {
            providers.add(ProviderSMS);
        }
        return providers;
    }

    public static void shareTwitter(Context context, String message, String link) {
        context.startActivity(twitterIntent(message, link));
    }

    public static void shareFacebook(Context context, String message, String subject, String link) {
        context.startActivity(RBPFacebookShareActivity.createStartActivityIntent(context, message, subject, link, null));
    }

    public static void shareEmail(Context context, String message, String subject, String link) {
        context.startActivity(emailIntent(message, subject, link));
    }

    public static void shareSms(Context context, String message, String link) {
        context.startActivity(smsIntent(message, link));
    }

    private static boolean canHandle(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity can take the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static Intent twitterIntent(String message, String link) {
        // The tweet web intent opens in any browser; appendQueryParameter encodes the values, so a
        // message "Save 5%" is sent as text=Save%205%25.
        Uri uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                .appendQueryParameter("text", message)
                .appendQueryParameter("url", link)
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static Intent emailIntent(String message, String subject, String link) {
        // The bare mailto: URI limits the choice to email apps and leaves the recipient for the
        // user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The message and the link are joined with one space, so "Join me" and a link become "Join
        // me" followed by a space and the link.
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        return intent;
    }

    private static Intent smsIntent(String message, String link) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // sms_body is the extra that messaging apps read for the prefilled text.
        intent.putExtra("sms_body", message + " " + link);
        return intent;
    }
}
