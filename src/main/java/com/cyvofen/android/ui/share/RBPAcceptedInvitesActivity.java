/*
 * Pages through the referrals made with an account's code. onCreate builds an adapter over the
 * referrals list, and every load, the first included, goes through loadReferrals, which appends
 * each page and keeps the next page's URL. The scroll listener asks for that URL whenever the last
 * row comes into view. When no account is passed in, the user manager's account call runs first
 * and the first page loads in its success callback. The loading flag drops new requests while one
 * is in flight.
 */
package com.cyvofen.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSReferral;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users who registered with the account's referral code, a page at a time: the next page
 * loads when the list is scrolled to its end. Without an account in the intent it is fetched first.
 */
public class RBPAcceptedInvitesActivity extends RBPBaseDialogActivity {
    private static String EXTRA_ACCOUNT = "account";
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private RBSAccount account;
    /**
     * Backing list of the adapter; each page is appended here and the adapter is then told to
     * refresh.
     */
    private List<RBSReferral> referrals = new ArrayList<>();
    private ArrayAdapter<RBSReferral> adapter;
    /**
     * Null before the first response and after the last page; onScroll asks for more only while it
     * is set.
     */
    private String nextPageUrl = null;
    /**
     * True from the start of a request until its success or failure callback runs.
     */
    private boolean loading = false;

    public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        Intent intent = new Intent(context.getApplicationContext(), RBPAcceptedInvitesActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acceptedinvites);

        account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);

        adapter = new ArrayAdapter<RBSReferral>(this, R.layout.item_referral, referrals) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_referral, parent, false);
                RBSReferral referral = getItem(position);
                ((TextView)view.findViewById(R.id.emailText)).setText(referral.getEmail());
                ((TextView)view.findViewById(R.id.statusText)).setText(referral.getStatus());
                ((TextView)view.findViewById(R.id.dateText)).setText(referral.getDate() != null ? dateFormatter.format(referral.getDate().getTime()) : "");
                return view;
            }
        };

        ListView list = (ListView)findViewById(R.id.referralsList);
        // The empty view shows until the first page adds rows.
        list.setEmptyView(findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This runs often while the list scrolls. With 20 rows and rows 15 to 19 visible,
                // 15 + 5 >= 20, so the next page is requested, and the loading flag drops repeat
                // calls until it arrives. totalItemCount > 0 keeps an empty list from starting a
                // load.
                if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && nextPageUrl != null) {
                    loadReferrals(nextPageUrl);
                }
            }
        });

        if(account != null) {
            // A null page URL asks for the first page.
            loadReferrals(null);
        } else {
            getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
                @Override
                public void onSuccess(RBSAccount result) {
                    account = result;
                    loadReferrals(null);
                }

                @Override
                public void onFailure(RennozoException e) {
                    handleException(e, true);
                }
            });
        }
    }

    private void loadReferrals(String pageUrl) {
        // A request made while another is running is dropped, not queued.
        if(loading) {
            return;
        }
        loading = true;

        getRBPApplication().getUserManager().referrals(pageUrl, account, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSReferral>>>() {
            @Override
            public void onSuccess(RBSPagedResponse<List<RBSReferral>> response) {
                loading = false;
                // A null next URL ends the paging, because onScroll then stops calling this
                // method.
                nextPageUrl = response.getNextPageURL();
                referrals.addAll(response.getResult());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(RennozoException e) {
                loading = false;
                handleException(e, true);
            }
        });
    }
}
