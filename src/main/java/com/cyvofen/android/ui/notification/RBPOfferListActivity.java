package com.cyvofen.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;
import com.cyvofen.android.ui.merchant.RBPOffersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the offers named by the launch intent's ids; tapping one opens the shopping browser on it,
 * after a login for a guest.
 */
public class RBPOfferListActivity extends RBPBaseDialogActivity {
	private static String EXTRA_OFFERIDS = "offerIds";

	private RBPOffersAdapter offersAdapter;
	private List<RBSOffer> offers = new ArrayList<>();
    private List<String> offerIds;

	//----------------------------------------------------------------------------------------------
 
	public static Intent createStartActivityIntent(Context context, ArrayList<String> offerIds) {
		Intent intent = new Intent(context.getApplicationContext(), RBPOfferListActivity.class);
		intent.putExtra(EXTRA_OFFERIDS, offerIds);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchantdeals);

		offerIds = getIntent().getStringArrayListExtra(EXTRA_OFFERIDS);

		final ListView mainList = (ListView)findViewById(R.id.offersList);
		// The adapter keeps this same list instance, so results are copied into it.
		offersAdapter = new RBPOffersAdapter(this, offers);
		mainList.setAdapter(offersAdapter);
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openOffer((RBSOffer) mainList.getItemAtPosition(position));
			}
		});
	}
 
	@Override
	protected void onResume() {
		super.onResume();

		// Loads only while the list is empty, like the product list.
		if (offers.size() == 0) {
			RBPApplication.getInstance().getMerchantManager().offers(offerIds, new RBSBaseManager.Listener<List<RBSOffer>>() {
				@Override
				public void onSuccess(List<RBSOffer> offers) {
					RBPOfferListActivity.this.offers.clear();
					if (offers != null) {
						RBPOfferListActivity.this.offers.addAll(offers);
					}
					offersAdapter.notifyDataSetChanged();
				}
				@Override
				public void onFailure(RennozoException exception) {
					handleException(exception, false);
				}
			});
		}
	}

	/**
	 * The login hands back the offer it was started with.
	 */
	@Override
	protected void onLoginChange(Intent data) {
		super.onLoginChange(data);
		if (data != null && data.hasExtra("offer")) {
			openOffer((RBSOffer) data.getSerializableExtra("offer"));
		}
	}

	//----------------------------------------------------------------------------------------------
    // Implementation

	private void openOffer(final RBSOffer offer) {
		// The browser's link needs a user, so a guest logs in first.
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			authenticate(REQUEST_LOGIN, "offer", offer);
		}
		else {
			startActivity(RBPMerchantWebActivity.createStartActivityIntent(this, offer.getMerchant(), offer, params));
		}
	}
}
