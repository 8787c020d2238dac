package com.cyvofen.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportActivity;

/**
 * Loading screen shown once per process before the onboarding pages. It opens RBPOnboardingActivity
 * at once and hands its result back to the caller.
 */
public class RBPLoadingActivity extends RBPBaseSupportActivity {
    private static String EXTRA_SHOW_ONBOARDING = "showOnboarding";

    public static Intent createStartActivityIntent(Context context, boolean showOnboarding) {
        Intent intent = new Intent(context.getApplicationContext(), RBPLoadingActivity.class);
        intent.putExtra(EXTRA_SHOW_ONBOARDING, showOnboarding);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        getRBPApplication().setLoadingScreenShown(true);

        // A re-created screen already has the onboarding running above it.
        if (savedInstanceState == null) {
            boolean showOnboarding = getIntent().getBooleanExtra(EXTRA_SHOW_ONBOARDING, true);
            startActivityForResult(RBPOnboardingActivity.createStartActivityIntent(this, showOnboarding), REQUEST_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOGIN) {
            setResult(resultCode, data);
            finish();
        }
    }
}
