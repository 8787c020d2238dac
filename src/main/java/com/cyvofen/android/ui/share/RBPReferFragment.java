/*
 * Shows the user's referral link and lets them copy it or send it through Twitter, Facebook, email
 * or SMS. On each resume it enables only the invite buttons whose providers RBPShareHelper
 * reports, then fetches the account. When the account arrives, the link is built from the
 * account's referral URL plus the referrer parameters and shown. Copy and invite actions rebuild
 * the same link and do nothing until the account is known. The bottom buttons are hidden when the
 * store configuration's referral check is off.
 */
package com.cyvofen.android.ui.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RBPReferFragment extends RBPBaseSupportFragment {
    /**
     * Starts empty and may be replaced through setReferrerParams, even with null, which
     * getReferralUrl accepts.
     */
    private HashMap<String, String> referrerParams = new HashMap<>();
    /**
     * Root view kept so later callbacks can find child views; null before onCreateView runs.
     */
    private View view;

    /**
     * Null until a fetch succeeds; copyLinkClicked and inviteFriendClicked check it, because
     * getReferralUrl dereferences it.
     */
    private RBSAccount account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_refer, container, false);

        RBSConfiguration configuration = getStoreManager().getConfiguration();
        // The configuration is used without a null check.
        if (!configuration.getReferralCheck()) {
            LinearLayout referBottomButtons = (LinearLayout) view.findViewById(R.id.referBottomButtons);
            referBottomButtons.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Buttons are set up before the fetch, so provider availability shows even if the account
        // never arrives.
        setupInviteButtons();
        retrieveAccount();
    }

    private void setupInviteButtons() {
        Set<String> providers = RBPShareHelper.getShareProviders(getBaseSupportActivity());

        RBPTextView inviteTwitterButton = (RBPTextView)view.findViewById(R.id.inviteTwitterButton);
        RBPTextView inviteFacebookButton = (RBPTextView)view.findViewById(R.id.inviteFacebookButton);
        RBPTextView inviteEmailButton = (RBPTextView)view.findViewById(R.id.inviteEmailButton);
        RBPTextView inviteSmsButton = (RBPTextView)view.findViewById(R.id.inviteSmsButton);

        // If the helper reports only email and SMS, the Twitter and Facebook buttons are disabled.
        inviteTwitterButton.setEnabled(providers.contains(RBPShareHelper.ProviderTwitter));
        inviteFacebookButton.setEnabled(providers.contains(RBPShareHelper.ProviderFacebook));
        inviteEmailButton.setEnabled(providers.contains(RBPShareHelper.ProviderEmail));
        inviteSmsButton.setEnabled(providers.contains(RBPShareHelper.ProviderSMS));
    }

    // Public interface
    public void setReferrerParams(HashMap<String, String> referrerParams) {
        // The map is stored by reference, and the shown link text is rebuilt only on the next
        // account retrieval.
        this.referrerParams = referrerParams;
    }

    // Private interface
    private void retrieveAccount() {
        getBaseSupportActivity().getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount results) {
                accountRetrieved(results);
            }

            @Override
            public void onFailure(RennozoException ex) {
                // A failed fetch leaves the account unchanged, so copy and invite stay inert if
                // none was fetched before.
                handleException(ex, false);
            }
        });
    }

    private void accountRetrieved(RBSAccount account) {
        this.account = account;

        TextView shareUrlText = (TextView)view.findViewById(R.id.shareUrlText);
        // Built here rather than in onCreateView because the referral URL comes from the account.
        shareUrlText.setText(getReferralUrl(referrerParams));
    }

    // UI Event Handlers
    public void copyLinkClicked(View view) {
        // Until the account is fetched there is no link to copy.
        if (account == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager)getBaseSupportActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("referLink", getReferralUrl(referrerParams));
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getBaseSupportActivity(), R.string.copied, Toast.LENGTH_LONG).show();
    }

    public void inviteFriendClicked(View view) {
        // The token is checked first, so a missing token raises a NotAuthorized error even when an
        // account is cached; with a token but no account nothing happens.
        if(getStoreManager().getUserToken() == null){
            this.handleException(RBPApplication.getInstance().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()), true);
        } else if(account != null) {
            // One handler serves four buttons, chosen by view id; Twitter and SMS get the message
            // and link, Facebook and email also get the subject.
            if (view.getId() == R.id.inviteTwitterButton) {
                RBPShareHelper.shareTwitter(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), getReferralUrl(referrerParams));
            } else if (view.getId() == R.id.inviteFacebookButton) {
                RBPShareHelper.shareFacebook(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), getString(R.string.inviteFriendsSubject), getReferralUrl(referrerParams));
            } else if (view.getId() == R.id.inviteEmailButton) {
                RBPShareHelper.shareEmail(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), getString(R.string.inviteFriendsSubject), getReferralUrl(referrerParams));
            } else if (view.getId() == R.id.inviteSmsButton) {
                RBPShareHelper.shareSms(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), getReferralUrl(referrerParams));
            }
        }
    }

    /**
     * Appends each parameter as an encoded query pair and keeps any query already in the referral
     * URL; with params {src=app}, a URL with no query gains "?src=app". HashMap order is not
     * fixed, so with several parameters the pair order can vary.
     */
    private String getReferralUrl(HashMap<String, String> params) {
        // Requires a non-null account; every caller checks this first.
        Uri.Builder uriBuilder = Uri.parse(account.getReferralUrl()).buildUpon();

        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return uriBuilder.build().toString();
    }
}
