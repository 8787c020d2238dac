package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used for labels, icon buttons and tab buttons.
 */
public class RBPTextView extends TextView {

    public RBPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
