/*
 * Shows the application's support phone, email and link, and turns clicks into outside intents: a
 * dialer, an email chooser, a browser, or the geofences screen. Each click method takes a View,
 * the signature android:onClick handlers need. If a URL fails to open, a Generic error from the
 * error manager is reported instead.
 */
package com.cyvofen.android.ui.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.settings.RBPGeofencesActivity;

/**
 * Help screen: support phone, email and link, privacy policy, terms and the geofence map. The
 * handlers match the home screen's help panel.
 */
public class RBPHelpActivity extends RBPBaseDialogActivity {

    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RBPHelpActivity.class);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        ((TextView)findViewById(R.id.supportPhoneText)).setText(getRBPApplication().getSupportPhone());
        ((TextView)findViewById(R.id.supportEmailText)).setText(getRBPApplication().getSupportEmail());
        ((TextView)findViewById(R.id.supportLinkText)).setText(getRBPApplication().getSupportUrl());
    }

    public void supportPhoneClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Surrounding whitespace is trimmed so the tel: URI holds only the number. ACTION_DIAL
        // fills in the dialer without placing the call.
        intent.setData(Uri.parse("tel:" + getRBPApplication().getSupportPhone().trim()));
        startActivity(intent);
    }

    public void supportEmailClicked(View v) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, addressed
        // to the application's support email.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getRBPApplication().getSupportEmail(), null)), "Send email..."));
    }

    public void contactUsClicked(View v) {
        supportEmailClicked(v);
    }

    public void supportLinkClicked(View v) {
        String url = getRBPApplication().getSupportUrl();
        // Only the support link is null-checked here, so a null link makes the click do nothing.
        if (url != null) {
            openUrl(url);
        }
    }

    public void privacyPolicyClicked(View v) {
        openUrl(getRBPApplication().getPrivacyUrl());
    }

    public void termsConditionsClicked(View v) {
        openUrl(getRBPApplication().getTermsUrl());
    }

    public void geofenceClicked(View v) {
        startActivity(RBPGeofencesActivity.createStartActivityIntent(this));
    }

    private void openUrl(String url) {
        try {
            // startActivity throws when no app handles the URI. The catch turns that, or any other
            // exception, into a Generic error passed to handleException with true.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }
}
