/*
 * createStartActivityIntent packs the account as a serializable extra, and onCreate reads it back
 * under the same key to fill the email field. savePasswordClicked checks the two fields, then
 * sends the new password through the user manager's updateAccount. Progress shows while the
 * request runs and is hidden on either outcome.
 */
package com.cyvofen.android.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog screen for the user's profile: shows the account's email and changes its password. A
 * blank password or a confirmation that differs is refused before anything is sent.
 */
public class RBPChangePasswordActivity extends RBPBaseDialogActivity {
    private static String EXTRA_ACCOUNT = "account";

    public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        // RBSAccount goes in through putExtra as a Serializable, and onCreate reads it back with
        // getSerializableExtra.
        Intent intent = new Intent(context.getApplicationContext(), RBPChangePasswordActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changepassword);

        RBSAccount account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);
        // Without an account extra, the email field keeps the layout's own text.
        if(account != null) {
            ((TextView)findViewById(R.id.emailText)).setText(account.getEmail());
        }
    }

    public void savePasswordClicked(View view) {
        EditText passwordText = (EditText)findViewById(R.id.newPasswordText);
        EditText confirmationText = (EditText)findViewById(R.id.confirmPasswordText);
        String password = passwordText.getText().toString();

        // Trimming is used only for this check. A password of only spaces is refused, but a
        // non-blank one is sent as typed, spaces included.
        if(password.trim().length() == 0) {
            passwordText.setError(getString(R.string.accountPasswordRequired));
            return;
        }
        // The confirmation is compared with the untrimmed password, so " abc" and "abc" count as
        // different.
        if(!password.equals(confirmationText.getText().toString())) {
            confirmationText.setError(getString(R.string.accountPasswordsDoNotMatch));
            return;
        }

        Map<String, String> updates = new HashMap<String, String>();
        // Both keys get the already checked password. The confirmation field's own text is never
        // sent.
        updates.put("password", password);
        updates.put("password_confirmation", password);

        showActivityProgress(true);

        getRBPApplication().getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount results) {
                // Progress is turned off on both success and failure, so the dialog does not stay
                // in the progress state after the request ends.
                showActivityProgress(false);

                Toast.makeText(RBPChangePasswordActivity.this, R.string.accountPasswordChanged, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);

                // Passes true as the alwaysRequireAuthentication flag. The screen stays open, so
                // the user can try again.
                handleException(ex, true);
            }
        });
    }
}
