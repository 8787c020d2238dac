/*
 * Tablet account screen: it shows the account's email and cash-back figures and starts the account
 * sub-screens from its click handlers. onCreate stores the account from the intent. Each
 * onPostResume first shows that stored account, then asks the user manager for a fresh one and
 * shows it again on success, so returning from a sub-screen picks up changes; on failure the
 * figures already shown stay. showAccount accepts a null account or missing cashback and then
 * shows the values of an empty RBSCashbackOverview.
 */
package com.cyvofen.android.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSCashbackOverview;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.account.RBPChangePasswordActivity;
import com.cyvofen.android.ui.account.RBPTotalCashbackActivity;
import com.cyvofen.android.ui.settings.RBPEmailSettingsActivity;
import com.cyvofen.android.ui.settings.RBPPushSettingsActivity;
import com.cyvofen.android.ui.share.RBPAcceptedInvitesActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * The account screen on a tablet: the account's cashback summary and the rows of the phone's
 * account panel. It shows the account passed in the intent, then a fresh copy on every resume.
 */
public class RBPMyAccountActivity extends RBPBaseDialogActivity {
    private static String EXTRA_ACCOUNT = "account";
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The account shown last, first from the intent and then each fetched copy; the click handlers
     * pass it on to the sub-screens, and it may be null.
     */
    private RBSAccount account;

    public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMyAccountActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myaccount);

        account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);

        // A resource flag hides the next-payment row; showAccount still fills its views.
        if(getResources().getBoolean(R.bool.disablePendingPayments)) {
            findViewById(R.id.nextPaymentContainer).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The current account is shown at once, so the screen is not blank while the request runs.
        showAccount();
        getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount results) {
                account = results;

                showAccount();
            }

            @Override
            public void onFailure(RennozoException ex) {
            }
        });
    }

    private void showAccount() {
        DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(this);
        // A null account or null cashback falls back to a new RBSCashbackOverview, so the getters
        // below always have an object to read.
        RBSCashbackOverview cashback = account != null && account.getCashback() != null ? account.getCashback() : new RBSCashbackOverview();

        ((TextView)findViewById(R.id.accountText)).setText(account != null ? account.getEmail() : "");
        ((TextView)findViewById(R.id.myCashbackText)).setText(moneyFormatter.format(cashback.getPaid()));
        ((TextView)findViewById(R.id.pendingCashbackValue)).setText(moneyFormatter.format(cashback.getPending()));
        ((TextView)findViewById(R.id.nextPaymentValue)).setText(moneyFormatter.format(cashback.getNextPaymentAmount()));
        ((TextView)findViewById(R.id.totalCashbackText)).setText(moneyFormatter.format(cashback.getTotal()));

        TextView nextPaymentLabel = (TextView)findViewById(R.id.nextPaymentLabel);
        if(cashback.getNextPaymentDate() != null) {
            // nextPayment is a format string that takes the date in yyyy-MM-dd form; with no date
            // the noPendingPayments text is shown instead.
            nextPaymentLabel.setText(getString(R.string.nextPayment, dateFormatter.format(cashback.getNextPaymentDate().getTime())));
        } else {
            nextPaymentLabel.setText(R.string.noPendingPayments);
        }
    }

    public void totalCashbackClicked(View v) {
        // Opens the cashback screen in CashbackTotal mode; pendingPaymentClicked opens the same
        // screen in CashbackEarned mode.
        startActivity(RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackTotal));
    }

    public void pendingPaymentClicked(View v) {
        startActivity(RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackEarned));
    }

    public void emailPreferencesClicked(View v) {
        startActivity(RBPEmailSettingsActivity.createStartActivityIntent(this, account));
    }

    public void pushPreferencesClicked(View v) {
        // No account is passed here, because the push screen reads its flag from the store
        // manager.
        startActivity(RBPPushSettingsActivity.createStartActivityIntent(this));
    }

    public void userProfileClicked(View v) {
        startActivity(RBPChangePasswordActivity.createStartActivityIntent(this, account));
    }

    public void acceptedInvitesClicked(View v) {
        startActivity(RBPAcceptedInvitesActivity.createStartActivityIntent(this, account));
    }
}
