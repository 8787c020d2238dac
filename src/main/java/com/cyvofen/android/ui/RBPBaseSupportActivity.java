package com.cyvofen.android.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.login.RBSSessionManager;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.rennozo.android.error.RennozoException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base for screens on FragmentActivity. A guest's login runs RBPOnboardingActivity (login page)
 * for result: 100 generic, 107 account info, 111 refer. When it returns RESULT_OK,
 * requestCodeToComplete holds that code and onLoginChange runs.
 */
public class RBPBaseSupportActivity extends FragmentActivity {
    protected static final int REQUEST_LOGIN = 100;
    protected static final int REQUEST_LOGIN_ACCOUNT_INFO = 107;
    protected static final int REQUEST_LOGIN_REFER = 111;

    /** The request code of a completed login whose action is still to be done, or null. */
    protected Integer requestCodeToComplete;
    /** The intent's "params" extra; handed on to the login and back. */
    protected HashMap<String, String> params;
    /** The favourite state to apply once a login started for it completes. */
    protected boolean isFavorite;

    private final BroadcastReceiver tokenRefreshedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTokenRefreshed();
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (HashMap<String, String>) getIntent().getSerializableExtra("params");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenRefreshedReceiver,
                new IntentFilter(RBSSessionManager.TOKEN_REFRESHED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenRefreshedReceiver);
    }

    public RBPApplication getRBPApplication() {
        return (RBPApplication) getApplication();
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Shows the error in a dialog. A NotAuthorized error with alwaysRequireAuthentication asks the
     * user to log in instead.
     */
    public void handleException(Exception ex, boolean alwaysRequireAuthentication) {
        if (isFinishing()) {
            return;
        }
        if (alwaysRequireAuthentication && ex instanceof RennozoException
                && ((RennozoException) ex).getCode() == RBSErrorType.NotAuthorized.getCode()) {
            authenticate(REQUEST_LOGIN, "isFavorite", isFavorite);
        } else {
            getRBPApplication().getErrorManager().presentExceptionDialog(this, ex);
        }
    }

    /**
     * Asks a guest to log in; the positive button runs onConfirm.
     */
    public void confirmAuthentication(DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.base_loginRequiredTitle)
                .setMessage(R.string.base_loginRequiredMessage)
                .setPositiveButton(R.string.base_loginRequiredConfirm, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void authenticateForRefer() {
        startLogin(REQUEST_LOGIN_REFER, "isFavorite", isFavorite);
    }

    public void authenticateForAccountInfo() {
        startLogin(REQUEST_LOGIN_ACCOUNT_INFO, "isFavorite", isFavorite);
    }

    /**
     * Asks a guest to log in, then starts the login with params and one more extra; both come back
     * to onLoginChange.
     */
    protected void authenticate(final int requestCode, final String name, final Serializable value) {
        confirmAuthentication(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLogin(requestCode, name, value);
            }
        });
    }

    private void startLogin(int requestCode, String name, Serializable value) {
        Intent intent = RBPOnboardingActivity.createStartActivityIntent(this, false);
        intent.putExtra("params", params);
        intent.putExtra(name, value);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == REQUEST_LOGIN || requestCode == REQUEST_LOGIN_ACCOUNT_INFO
                || requestCode == REQUEST_LOGIN_REFER)) {
            requestCodeToComplete = requestCode;
            onLoginChange(data);
        }
    }

    /**
     * A login completed; data carries back the extras the login was started with.
     */
    @SuppressWarnings("unchecked")
    protected void onLoginChange(Intent data) {
        if (data != null) {
            if (data.hasExtra("params")) {
                params = (HashMap<String, String>) data.getSerializableExtra("params");
            }
            isFavorite = data.getBooleanExtra("isFavorite", isFavorite);
        }
    }

    /**
     * The session manager refreshed the user's token.
     */
    protected void onTokenRefreshed() {
    }
}
