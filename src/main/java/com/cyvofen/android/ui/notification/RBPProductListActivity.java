/*
 * Lists the products named by a notification and opens the comparison screen for a tapped product.
 * onCreate reads the product id list and binds the adapter to the products list. onResume asks the
 * merchant manager for those products and refills the list in place. The params map travels with
 * each click as an extra.
 */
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
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.search.RBPProductsAdapter;

import java.util.ArrayList;
import java.util.List;

public class RBPProductListActivity extends RBPBaseDialogActivity {
	private static String EXTRA_PRODUCTIDS = "productIds";

	private ListView mainList;
	private RBPProductsAdapter productsAdapter;
	/**
	 * The adapter holds this same list, so results are copied into it instead of replacing the
	 * reference.
	 */
	private List<RBSProduct> products = new ArrayList<>();
    private List<String> productIds;

	//----------------------------------------------------------------------------------------------
 
	public static Intent createStartActivityIntent(Context context, ArrayList<String> productIds) {
		Intent intent = new Intent(context.getApplicationContext(), RBPProductListActivity.class);
		intent.putExtra(EXTRA_PRODUCTIDS, productIds);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productlist);

		productIds = getIntent().getStringArrayListExtra(EXTRA_PRODUCTIDS);

		mainList = (ListView)findViewById(R.id.productsList);
		productsAdapter = new RBPProductsAdapter(this, R.id.percentCashbackText, products, false, false);
		mainList.setAdapter(productsAdapter);
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's item is cast to a product and passed to the comparison screen's
				// factory.
				RBSProduct product = (RBSProduct) mainList.getItemAtPosition(position);
				Intent intent = RBPProductComparisonActivity.createStartActivityIntent(RBPProductListActivity.this, product);
				intent.putExtra("params", params);
				startActivity(intent);
			}
		});
	}
 
	@Override
	protected void onResume() {
		super.onResume();

		// Fetches only while the list is empty; once rows are shown, later resumes reuse them.
		if (products == null || products.size() == 0) {
			RBPApplication.getInstance().getMerchantManager().products(productIds, new RBSBaseManager.Listener<List<RBSProduct>>() {
				@Override
				public void onSuccess(List<RBSProduct> products) {
					RBPProductListActivity.this.products.clear();
					// A null result clears the rows and leaves the list empty, so the fetch is
					// retried on the next resume.
					if (products != null) {
						RBPProductListActivity.this.products.addAll(products);
					}
					productsAdapter.notifyDataSetChanged();
				}
				@Override
				public void onFailure(RennozoException exception) {
					handleException(exception, false);
				}
			});
		}
	}
}
