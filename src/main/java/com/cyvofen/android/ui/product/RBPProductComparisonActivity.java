/*
 * Shows where one product can be bought: the product arrives serialized in the intent, each of its
 * comparisons becomes a list row with the merchant name, formatted price and cash-back text, and a
 * tap hands that comparison to openComparison. A guest is sent through authenticate with the
 * comparison attached under "productComparison". When the login returns, onLoginChange reads the
 * comparison back and calls openComparison again, which now finds a user token and opens the
 * merchant browser. The key in authenticate and the key in onLoginChange must be the same string,
 * or the purchase is not resumed after a login.
 */
package com.cyvofen.android.ui.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;
import com.cyvofen.android.util.RBPTextUtil;

/**
 * Where to buy a product: one row per merchant with its price and cash back. Tapping a row opens
 * the shopping browser on that comparison, after a login for a guest.
 */
public class RBPProductComparisonActivity extends RBPBaseDialogActivity {
	/**
	 * Key of the product extra; createStartActivityIntent writes it and onCreate reads it back
	 * with getSerializableExtra.
	 */
	private static String EXTRA_PRODUCT = "product";

	//----------------------------------------------------------------------------------------------

	public static Intent createStartActivityIntent(Context context, RBSProduct product) {
		Intent intent = new Intent(context.getApplicationContext(), RBPProductComparisonActivity.class);
		intent.putExtra(EXTRA_PRODUCT, product);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productcomparison);

		// Precondition: the intent carries a product, as createStartActivityIntent provides; both
		// the title and the list are read from it.
		RBSProduct product = (RBSProduct) getIntent().getSerializableExtra(EXTRA_PRODUCT);
		((TextView)findViewById(R.id.titleText)).setText(product.getName());

		final ListView mainList = (ListView)findViewById(R.id.comparisonsList);
		// The adapter wraps the product's own comparison list, giving one row per comparison in
		// the order the list holds them.
		mainList.setAdapter(new ArrayAdapter<RBSProductComparison>(this, R.layout.item_comparison, product.getComparisons()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused, so all three text fields are set on every call and no
				// text is left over from an earlier row.
				View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_comparison, parent, false);
				RBSProductComparison comparison = getItem(position);
				// A comparison may have no merchant; then the name and cash-back fields get empty
				// strings while the price is still shown.
				RBSMerchant merchant = comparison.getMerchant();
				((TextView)view.findViewById(R.id.comparisonMerchantText)).setText(merchant != null ? merchant.getName() : "");
				((TextView)view.findViewById(R.id.comparisonPriceText)).setText(RBPTextUtil.getMoneyFormatter(getContext()).format(comparison.getPrice()));
				((TextView)view.findViewById(R.id.comparisonCashbackText)).setText(merchant != null ? RBPTextUtil.cashbackMessage(getContext(), merchant) : "");
				return view;
			}
		});

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's comparison for the tapped row.
				openComparison((RBSProductComparison) mainList.getItemAtPosition(position));
			}
		});
	}

	/**
	 * The login hands back the comparison it was started with.
	 */
	@Override
	protected void onLoginChange(Intent data) {
		super.onLoginChange(data);
		// Only a login result carrying the comparison stored by openComparison resumes the
		// purchase; any other login change gets just the base handling.
		if (data != null && data.hasExtra("productComparison")) {
			openComparison((RBSProductComparison) data.getSerializableExtra("productComparison"));
		}
	}

	//----------------------------------------------------------------------------------------------
    // Implementation

	private void openComparison(final RBSProductComparison comparison) {
		// The browser's link needs a user, so a guest logs in first.
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			// The comparison travels with the login under "productComparison" so that
			// onLoginChange can reopen it afterwards.
			authenticate(REQUEST_LOGIN, "productComparison", comparison);
		}
		else {
			startActivity(RBPMerchantWebActivity.createStartActivityIntent(this, comparison.getMerchant(), comparison, params));
		}
	}
}
