/*
 * The progress bar is built on the first call and added, centred, to the window's content frame on
 * top of views already there; later calls only change its visibility.
 */
package com.cyvofen.android.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base for dialog-styled screens: adds a centred progress indicator over the content.
 */
public class RBPBaseDialogActivity extends RBPBaseSupportActivity {
    private ProgressBar activityProgress;

    public void showActivityProgress(boolean show) {
        if (activityProgress == null) {
            activityProgress = new ProgressBar(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(activityProgress,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // GONE hides it without removing it, so the same bar is reused on the next show.
        activityProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
