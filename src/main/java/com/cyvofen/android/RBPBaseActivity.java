/*
 * Base activity for the app's screens: gives them the app's RBPApplication, shows RennozoException
 * dialogs through its error manager, and closes the screen from a view's click handler.
 */
package com.cyvofen.android;

import android.app.Activity;
import android.view.View;

import com.rennozo.android.error.RennozoException;

/**
 * Base for screens on the framework Activity.
 */
public class RBPBaseActivity extends Activity {

    public RBPApplication getRBPApplication() {
        return (RBPApplication) getApplication();
    }

    public void handleException(RennozoException e) {
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            getRBPApplication().getErrorManager().presentExceptionDialog(this, e);
        }
    }

    public void backClicked(View view) {
        finish();
    }
}
