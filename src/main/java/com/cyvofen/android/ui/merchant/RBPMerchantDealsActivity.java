/*
 * Lists a merchant's offers and returns the tapped one to the caller. onCreate reads the merchant
 * extra, binds the list to an adapter that shares the offers field, and calls loadOffers with no
 * page URL. Each reply appends to that list, refreshes the adapter and follows the next page URL
 * until none is left, and only then hides the progress indicator. A tap puts the offer in the
 * result under EXTRA_OFFER with RESULT_OK and finishes.
 */
package com.cyvofen.android.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a merchant's offers, page after page; the tapped offer is returned under EXTRA_OFFER.
 */
public class RBPMerchantDealsActivity extends RBPBaseDialogActivity {
	/**
	 * This is public so the caller can read the chosen offer from the result intent with the same
	 * key.
	 */
	public static String EXTRA_OFFER = "offer";
	private static String EXTRA_MERCHANT = "merchant";

	private RBSMerchant merchant;
	/**
	 * The adapter holds this same list instance, so pages are appended to it in place and never
	 * replace it.
	 */
	private List<RBSOffer> offers = new ArrayList<>();
	private RBPOffersAdapter offersAdapter;

	//----------------------------------------------------------------------------------------------

	public static Intent createStartActivityIntent(Context context, RBSMerchant merchant) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantDealsActivity.class);
		intent.putExtra(EXTRA_MERCHANT, merchant);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchantdeals);

		merchant = (RBSMerchant) getIntent().getSerializableExtra(EXTRA_MERCHANT);
		((TextView)findViewById(R.id.titleText)).setText(merchant != null ? merchant.getName() : "");

		final ListView mainList = (ListView)findViewById(R.id.offersList);
		offersAdapter = new RBPOffersAdapter(this, offers);
		mainList.setAdapter(offersAdapter);
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra(EXTRA_OFFER, (RBSOffer) mainList.getItemAtPosition(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});

		// Without a merchant the title stays empty and nothing loads, so loadOffers can rely on
		// merchant being non-null.
		if (merchant != null) {
			showActivityProgress(true);
			loadOffers(null);
		}
	}

	//----------------------------------------------------------------------------------------------
    // Implementation

	private void loadOffers(String nextPageURL) {
		// The first call passes null and each later call passes the previous response's next page
		// URL; the merchant id and page size are the same every time.
		getRBPApplication().getMerchantManager().offers(0, RBSMerchantManager.MERCHANT_PAGE_SIZE, false, false, merchant.getId(), nextPageURL,
				new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() {
			@Override
			public void onSuccess(RBSPagedResponse<List<RBSOffer>> response) {
				if (response.getResult() != null) {
					// A page with no result list adds nothing but still moves on to the next page.
					offers.addAll(response.getResult());
				}
				offersAdapter.notifyDataSetChanged();
				if (response.getNextPageURL() != null) {
					// The next request is made from inside the callback, so three pages mean three
					// requests one after another, with the indicator kept on throughout.
					loadOffers(response.getNextPageURL());
				}
				else {
					showActivityProgress(false);
				}
			}
			@Override
			public void onFailure(RennozoException exception) {
				// A failure on any page ends the chain, and offers from earlier pages stay in the
				// list.
				showActivityProgress(false);
				handleException(exception, false);
			}
		});
	}
}
