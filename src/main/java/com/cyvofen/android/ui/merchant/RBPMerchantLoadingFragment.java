package com.cyvofen.android.ui.merchant;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.util.RBPTextUtil;

/**
 * The interstitial shown over the shopping browser while the store's page loads: the store's name
 * and its cash back. Its shop now button calls the activity's shopNowClicked.
 */
public class RBPMerchantLoadingFragment extends Fragment {
	private static String ARG_MERCHANT = "merchant";

	/**
	 * Kept in the arguments, so a fragment the framework restores still has it.
	 */
	public void setMerchant(RBSMerchant merchant) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(ARG_MERCHANT, merchant);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_merchantloading, container, false);
		RBSMerchant merchant = (RBSMerchant) getArguments().getSerializable(ARG_MERCHANT);

		((TextView)view.findViewById(R.id.loadingNameText)).setText(merchant != null ? merchant.getName() : "");
		TextView cashbackText = (TextView)view.findViewById(R.id.loadingCashbackText);
		// The same rule as the browser's header: cash back only for a tracking store with a rate.
		if (merchant != null && merchant.isTracking() && merchant.getCashbackHigh() != 0.0) {
			cashbackText.setText(RBPTextUtil.cashbackMessage(getActivity(), merchant));
		}
		else {
			cashbackText.setText(R.string.noCashBack);
		}
		return view;
	}
}
