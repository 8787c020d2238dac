/*
 * Lists the merchants named by a notification and opens a merchant's page when one is tapped.
 * onCreate reads the id list and a flag that picks a nearby-stores or stores title, then binds the
 * adapter to the merchants list. onResume fills that same list from the database manager and
 * notifies the adapter. A tapped row starts the merchant activity with the params map passed along
 * as an extra.
 */
package com.cyvofen.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.home.RBPStoresAdapter;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;

import java.util.ArrayList;
import java.util.List;

public class RBPMerchantListActivity extends RBPBaseDialogActivity {
	private static String EXTRA_MERCHANTIDS = "merchantIds";
	private static String EXTRA_LOCATIONFLAG = "locationFlag";

	private ListView mainList;	
    private RBPStoresAdapter storesAdapter;
    /**
     * Shared with the adapter by reference, so onSuccess must refill it in place with clear and
     * addAll rather than assign a new list.
     */
    private List<RBSMerchant> merchants = new ArrayList<>();
    private List<String> merchantIds;
    private boolean locationFlag = false;

	//----------------------------------------------------------------------------------------------
 
	public static Intent createStartActivityIntent(Context context, ArrayList<String> merchantIds, boolean locationNotification) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantListActivity.class);
		intent.putExtra(EXTRA_MERCHANTIDS, merchantIds);
		intent.putExtra(EXTRA_LOCATIONFLAG, locationNotification);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchantlist);

		merchantIds = getIntent().getStringArrayListExtra(EXTRA_MERCHANTIDS);
		// A missing flag is treated as a regular, not location-based, notification and gives the
		// plain stores title.
		locationFlag = getIntent().getBooleanExtra(EXTRA_LOCATIONFLAG, false);
		
		mainList = (ListView)findViewById(R.id.storesList);
		storesAdapter = new RBPStoresAdapter(this, R.id.percentCashbackText, merchants, false, R.layout.item_store);
		mainList.setAdapter(storesAdapter);

		TextView titleText = (TextView) findViewById(R.id.titleText);
		if (locationFlag) {
			titleText.setText(R.string.nearbyStores);
		}
		else {
			titleText.setText(R.string.stores);
		}

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item at the tapped position is cast to a merchant and handed to
				// the merchant screen's factory.
				RBSMerchant merchant = (RBSMerchant) mainList.getItemAtPosition(position);
				Intent intent = RBPMerchantActivity.createStartActivityIntent(RBPMerchantListActivity.this, merchant);
				intent.putExtra("params", params);
				startActivity(intent);
			}
		});
	}
 
	@Override
	protected void onResume() {
		super.onResume();

		// Loads only while the list is empty, so coming back from a merchant page keeps the loaded
		// rows. An empty result leaves the list empty, and the lookup runs again on the next
		// resume.
		if (merchants == null || merchants.size() == 0) {
			RBPApplication.getInstance().getDatabaseManager().merchants(merchantIds, new RBSBaseManager.Listener<List<RBSMerchant>>() {
				@Override
				public void onSuccess(List<RBSMerchant> merchants) {
					RBPMerchantListActivity.this.merchants.clear();
					RBPMerchantListActivity.this.merchants.addAll(merchants);
					storesAdapter.notifyDataSetChanged();
				}
				@Override
				public void onFailure(RennozoException exception) {
					handleException(exception, false);
				}
			});
		}
	}
}
