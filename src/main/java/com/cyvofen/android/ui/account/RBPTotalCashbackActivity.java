/*
 * Shows a header amount taken from the account extra and a paged list of cashback rows filtered by
 * the status extra. onCreate sets the title and amount, binds an ArrayAdapter over the
 * transactions list, and asks for the first page with a null URL. Each answer appends its rows and
 * stores the next page URL, which the scroll listener uses to fetch more. The loading flag allows
 * one request at a time, and a null next URL ends paging.
 */
package com.cyvofen.android.ui.account;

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
import com.cyvofen.android.sdk.managers.user.RBSCashback;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's cashback transactions, a page at a time: every transaction for CashbackTotal,
 * only the earned ones for CashbackEarned. The next page loads when the list is scrolled to its end.
 */
public class RBPTotalCashbackActivity extends RBPBaseDialogActivity {
    /**
     * The status filters, as RBSUserManager.cashback takes them.
     */
    public static final String CashbackTotal = "total";
    public static final String CashbackEarned = "earned";

    private static String EXTRA_ACCOUNT = "account";
    private static String EXTRA_STATUS = "status";
    /**
     * A static formatter shared by every row and used only from getView. It prints a four-digit
     * year, month and day joined by hyphens.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private String status;
    /**
     * This list backs the adapter directly, so appending to it and calling notifyDataSetChanged
     * updates the screen.
     */
    private List<RBSCashback> transactions = new ArrayList<>();
    private ArrayAdapter<RBSCashback> adapter;
    /**
     * Null both before the first answer and after the last page. The scroll listener loads only
     * while it is set.
     */
    private String nextPageUrl = null;
    /**
     * True while a request is out. loadCashback returns at once while it is set, so a burst of
     * scroll events sends only one request.
     */
    private boolean loading = false;

    public static Intent createStartActivityIntent(Context context, RBSAccount account, String status) {
        Intent intent = new Intent(context.getApplicationContext(), RBPTotalCashbackActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_STATUS, status);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_totalcashback);

        status = getIntent().getStringExtra(EXTRA_STATUS);

        TextView titleText = (TextView)findViewById(R.id.titleText);
        // Any status other than CashbackEarned, including a missing extra, gets the total cashback
        // title.
        titleText.setText(CashbackEarned.equals(status) ? R.string.accountEarnedCashbackTitle : R.string.menu_total_cashback);

        final DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(this);
        RBSAccount account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);
        if(account != null && account.getCashback() != null) {
            // For the earned filter, the header shows the account's next payment amount, not a sum
            // of the rows listed below.
            double amount = CashbackEarned.equals(status) ? account.getCashback().getNextPaymentAmount() : account.getCashback().getTotal();
            ((TextView)findViewById(R.id.totalAmountText)).setText(moneyFormatter.format(amount));
        }

        adapter = new ArrayAdapter<RBSCashback>(this, R.layout.item_cashback, transactions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when one is given; getItem reads from transactions.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_cashback, parent, false);
                // A transaction with no date gets an empty date text instead of a formatted one.
                RBSCashback cashback = getItem(position);
                ((TextView)view.findViewById(R.id.merchantNameText)).setText(cashback.getMerchantName());
                ((TextView)view.findViewById(R.id.statusText)).setText(cashback.getStatus());
                ((TextView)view.findViewById(R.id.dateText)).setText(cashback.getDate() != null ? dateFormatter.format(cashback.getDate().getTime()) : "");
                ((TextView)view.findViewById(R.id.amountText)).setText(moneyFormatter.format(cashback.getAmount()));
                return view;
            }
        };

        ListView list = (ListView)findViewById(R.id.cashbackList);
        // The empty text shows while the list has no rows, which includes the time before the
        // first page arrives.
        list.setEmptyView(findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, with rows 15 to 19 of 20 on
                // screen, 15+5 >= 20. totalItemCount > 0 stops an empty list from triggering a
                // load.
                if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && nextPageUrl != null) {
                    loadCashback(nextPageUrl);
                }
            }
        });

        // A null URL asks for the first page.
        loadCashback(null);
    }

    private void loadCashback(String pageUrl) {
        if(loading) {
            return;
        }
        // Set before the call, so scroll events that arrive during the request are ignored.
        loading = true;

        getRBPApplication().getUserManager().cashback(pageUrl, status, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSCashback>>>() {
            @Override
            public void onSuccess(RBSPagedResponse<List<RBSCashback>> response) {
                loading = false;
                // A null next URL in the response ends paging.
                nextPageUrl = response.getNextPageURL();
                // Pages are appended in arrival order to the list the adapter shows.
                transactions.addAll(response.getResult());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(RennozoException e) {
                // Reset on failure too, so the next scroll to the end retries the same
                // nextPageUrl. A failed first page is not retried by scrolling, because
                // nextPageUrl is still null.
                loading = false;
                handleException(e, true);
            }
        });
    }
}
