/*
 * Shows one merchant passed as a serialized extra and lets the user shop at it or toggle it as a
 * favourite. Both actions need a user token. Without one, login starts authentication tagged with
 * the action under "sourceLocation", and onLoginChange reads that tag back to resume shop or add
 * the favourite. The favorite field follows the server: it is seeded from the extra, refreshed
 * from the merchant manager when a token exists, and changed only after favoriteMerchant succeeds,
 * with updateFavoriteButton redrawing the label each time.
 */
package com.cyvofen.android.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.util.RBPTextUtil;

/**
 * A store: its name, cash back and description, with shop now (the shopping browser) and the
 * favourite toggle. A guest logs in first; the login hands back under "sourceLocation" which of
 * the two actions to carry on with.
 */
public class RBPMerchantActivity extends RBPBaseDialogActivity {
	private static String EXTRA_MERCHANT = "merchant";
	/**
	 * These tags come back in the login result and are matched with equals in onLoginChange, so
	 * the exact strings matter.
	 */
	private static String ACTION_SHOP = "Merchant shop now";
	private static String ACTION_FAVORITE = "Merchant favorite";

	private RBSMerchant merchant;
	private boolean favorite;
	private Button favoriteButton;

	//----------------------------------------------------------------------------------------------

	public static Intent createStartActivityIntent(Context context, RBSMerchant merchant) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantActivity.class);
		intent.putExtra(EXTRA_MERCHANT, merchant);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant);

		merchant = (RBSMerchant) getIntent().getSerializableExtra(EXTRA_MERCHANT);

		((TextView)findViewById(R.id.nameText)).setText(merchant.getName());
		((TextView)findViewById(R.id.descriptionText)).setText(merchant.getDescription());
		TextView percentCashbackText = (TextView)findViewById(R.id.percentCashbackText);
		// Cash back text appears only for a tracking merchant with a non-zero high rate; a
		// tracking merchant with rate 0.0 shows the no-cash-back string.
		if (merchant.isTracking() && merchant.getCashbackHigh() != 0.0) {
			percentCashbackText.setText(RBPTextUtil.cashbackMessage(this, merchant));
		}
		else {
			percentCashbackText.setText(R.string.noCashBack);
		}

		favoriteButton = (Button)findViewById(R.id.favoriteButton);
		favorite = merchant.isFavorite();
		// The label is drawn from the extra's flag at once, before any server answer arrives.
		updateFavoriteButton();

		// A merchant from the merchant database carries no favourite flag: the server's copy does.
		if (getRBPApplication().getStoreManager().getUserToken() != null) {
			getRBPApplication().getMerchantManager().merchant(merchant.getId(), new RBSBaseManager.Listener<RBSMerchant>() {
				@Override
				public void onSuccess(RBSMerchant result) {
					favorite = result.isFavorite();
					updateFavoriteButton();
				}
				// A failed refresh changes nothing, and the button keeps the value from the intent
				// extra.
				@Override
				public void onFailure(RennozoException exception) {
				}
			});
		}
	}

	@Override
	protected void onLoginChange(Intent data) {
		super.onLoginChange(data);
		// A null result, or one without a matching tag, starts neither action.
		String action = data != null ? data.getStringExtra("sourceLocation") : null;
		if (ACTION_SHOP.equals(action)) {
			shop();
		}
		else if (ACTION_FAVORITE.equals(action)) {
			// A guest has no favourites yet, so the login is to add this one.
			setFavorite(true);
		}
	}

	//----------------------------------------------------------------------------------------------
    // Actions

	public void shopClicked(View view) {
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			login(ACTION_SHOP);
		}
		else {
			shop();
		}
	}

	public void favoriteClicked(View view) {
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			login(ACTION_FAVORITE);
		}
		else {
			// This sends the opposite of the current flag; the field only flips in onSuccess, so
			// the label stays as it was until the server confirms.
			setFavorite(!favorite);
		}
	}

	//----------------------------------------------------------------------------------------------
    // Implementation

	private void login(final String action) {
		// The action string is passed as the value under "sourceLocation", the key onLoginChange
		// reads from the login's result data.
		authenticate(REQUEST_LOGIN, "sourceLocation", action);
	}

	private void shop() {
		startActivity(RBPMerchantWebActivity.createStartActivityIntent(this, merchant, params));
	}

	private void setFavorite(final boolean favorite) {
		getRBPApplication().getMerchantManager().favoriteMerchant(merchant.getId(), favorite, new RBSBaseManager.Listener<Void>() {
			@Override
			public void onSuccess(Void result) {
				// The qualified name is needed because the parameter shadows the field inside this
				// method.
				RBPMerchantActivity.this.favorite = favorite;
				updateFavoriteButton();
			}
			@Override
			public void onFailure(RennozoException exception) {
				// On failure both favorite and the label keep their old state.
				handleException(exception, false);
			}
		});
	}

	private void updateFavoriteButton() {
		favoriteButton.setText(favorite ? R.string.merchant_removeFavorite : R.string.merchant_addFavorite);
	}
}
