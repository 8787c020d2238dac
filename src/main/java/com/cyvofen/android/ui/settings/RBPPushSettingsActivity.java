/*
 * Dialog screen with one switch that mirrors the store manager's push flag: it starts from
 * isPushEnabled and writes every toggle straight back through setPushEnabled.
 */
package com.cyvofen.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

/**
 * Dialog screen with one switch for the store's push flag; each change is saved at once.
 */
public class RBPPushSettingsActivity extends RBPBaseDialogActivity {

    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RBPPushSettingsActivity.class);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pushsettings);

        Switch pushSwitch = (Switch)findViewById(R.id.pushSwitch);
        // The checked state is set before the listener is attached, so this initial value is not
        // written back to the store.
        pushSwitch.setChecked(getRBPApplication().getStoreManager().isPushEnabled());
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getRBPApplication().getStoreManager().setPushEnabled(isChecked);
            }
        });
    }
}
