package com.rennozo.android.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds exceptions from the app's strings rennozo_error_title_CODE and rennozo_error_message_CODE
 * (rennozo_error_title and rennozo_error_message for a code without its own) and shows them.
 */
public class RennozoErrorManager {
    private final Context context;

    public RennozoErrorManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public RennozoException createException(int code) {
        return new RennozoException(code, string("rennozo_error_title", code), string("rennozo_error_message", code));
    }

    public void presentErrorDialog(Activity activity, int code) {
        presentExceptionDialog(activity, createException(code));
    }

    /**
     * Any exception other than a RennozoException is shown with the generic title and message. May
     * be called from any thread.
     */
    public void presentExceptionDialog(final Activity activity, Exception exception) {
        final String title;
        final String message;
        if (exception instanceof RennozoException) {
            title = ((RennozoException) exception).getTitle();
            message = exception.getMessage();
        } else {
            title = string("rennozo_error_title", null);
            message = string("rennozo_error_message", null);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    private String string(String name, Integer code) {
        int id = 0;
        if (code != null) {
            id = context.getResources().getIdentifier(name + "_" + code, "string", context.getPackageName());
        }
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        }
        return context.getString(id);
    }
}
