/*
 * Shows the user's email subscription choices as six on/off switches and saves them back. The
 * account passed in the start intent fills the switches first; each resume repaints them and then
 * asks the user manager for a fresh account, repainting again when it arrives. Saving reads the
 * switches into a map of "true"/"false" strings, sends it to the user manager and keeps the
 * account it returns. The custom opt-in switch is shown and sent only when the enableCustomOptIn
 * resource flag is set.
 */
package com.cyvofen.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.HashMap;
import java.util.Map;

public class RBPEmailSettingsActivity extends RBPBaseDialogActivity {
    /**
     * Key under which createStartActivityIntent stores the account and onCreate reads it back.
     */
    private static String EXTRA_ACCOUNT = "account";

    /**
     * Latest known account, replaced by each successful fetch or save; null if the intent carried
     * none and no fetch has succeeded.
     */
    private RBSAccount account;

    // Activity stuff
    public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        Intent intent = new Intent(context.getApplicationContext(), RBPEmailSettingsActivity.class);
        // onCreate reads this back with getSerializableExtra, so the account must travel as a
        // Serializable.
        intent.putExtra(RBPEmailSettingsActivity.EXTRA_ACCOUNT, account);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_emailsettings);

        // Null when the activity was started without the extra; showPreferences then turns every
        // switch off.
        account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);

        // Show required views
        View customOptInContainer = findViewById(R.id.customOptInContainer);
        // The code only ever makes the container visible, so without the flag it keeps the
        // layout's visibility; the same flag decides whether saving sends custom_opt_in.
        if(getResources().getBoolean(R.bool.enableCustomOptIn)) {
            customOptInContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Painting first with the held account fills the switches while the fetch runs; any
        // unsaved switch changes are overwritten on every resume.
        showPreferences();
        retrieveAccount();
    }

    private void retrieveAccount() {
        getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount results) {
                // The fresh account replaces the held one and the switches are repainted from it.
                account = results;

                showPreferences();
            }

            // A failed fetch is ignored, so the switches keep the values painted from the held
            // account.
            @Override
            public void onFailure(RennozoException ex) {
            }
        });
    }

    private void showPreferences() {
        Switch weeklyDealsSwitch = (Switch)findViewById(R.id.weeklyDealsSwitch);
        Switch shoppingRemindersSwitch = (Switch)findViewById(R.id.shoppingRemindersSwitch);
        Switch monthlyBalanceSwitch = (Switch)findViewById(R.id.monthlyBalanceSwitch);
        Switch monthlyPaymentSwitch = (Switch)findViewById(R.id.monthlyPaymentSwitch);
        Switch problemWithYourRewardsSwitch = (Switch)findViewById(R.id.problemWithYourRewardsSwitch);
        Switch customOptInSwitch = (Switch)findViewById(R.id.customOptInSwitch);

        // With no account every switch is shown off; the custom switch is set even when its
        // container is hidden.
        if(account != null) {
            weeklyDealsSwitch.setChecked(account.isWeeklyDeals());
            shoppingRemindersSwitch.setChecked(account.isShoppingReminder());
            monthlyBalanceSwitch.setChecked(account.isMonthlyBalance());
            monthlyPaymentSwitch.setChecked(account.isMonthlyPayment());
            problemWithYourRewardsSwitch.setChecked(account.isRewardsProblem());
            customOptInSwitch.setChecked(account.isCustomOptIn());
        } else {
            weeklyDealsSwitch.setChecked(false);
            shoppingRemindersSwitch.setChecked(false);
            monthlyBalanceSwitch.setChecked(false);
            monthlyPaymentSwitch.setChecked(false);
            problemWithYourRewardsSwitch.setChecked(false);
            customOptInSwitch.setChecked(false);
        }
    }

    /**
     * Takes the clicked view but ignores it. With weekly deals on and the rest off, the map holds
     * weekly_deals="true" and four "false" entries, plus custom_opt_in only when the flag is set.
     */
    public void saveEmailPreferencesClicked(View view) {
        Switch weeklyDealsSwitch = (Switch)findViewById(R.id.weeklyDealsSwitch);
        Switch shoppingRemindersSwitch = (Switch)findViewById(R.id.shoppingRemindersSwitch);
        Switch monthlyBalanceSwitch = (Switch)findViewById(R.id.monthlyBalanceSwitch);
        Switch monthlyPaymentSwitch = (Switch)findViewById(R.id.monthlyPaymentSwitch);
        Switch problemWithYourRewardsSwitch = (Switch)findViewById(R.id.problemWithYourRewardsSwitch);
        Switch customOptInSwitch = (Switch)findViewById(R.id.customOptInSwitch);

        Map<String, String> updates = new HashMap<String, String>();
        updates.put("weekly_deals", weeklyDealsSwitch.isChecked() ? "true" : "false");
        updates.put("shopping_reminder", shoppingRemindersSwitch.isChecked() ? "true" : "false");
        updates.put("monthly_balance", monthlyBalanceSwitch.isChecked() ? "true" : "false");
        updates.put("monthly_payment", monthlyPaymentSwitch.isChecked() ? "true" : "false");
        updates.put("rewards_problem", problemWithYourRewardsSwitch.isChecked() ? "true" : "false");
        if(getResources().getBoolean(R.bool.enableCustomOptIn)) {
            updates.put("custom_opt_in", customOptInSwitch.isChecked() ? "true" : "false");
        }

        // Progress is shown before the request and hidden on both the success and failure paths.
        showActivityProgress(true);

        getRBPApplication().getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount results) {
                showActivityProgress(false);

                // Keeping the returned account lets the next showPreferences reflect what the
                // server saved.
                account = results;

                Toast.makeText(RBPEmailSettingsActivity.this, R.string.preferencesSaved, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);

                // The error goes to the base activity's handler; the switches keep the user's
                // unsaved choices.
                handleException(ex, true);
            }
        });
    }
}
