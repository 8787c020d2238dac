/*
 * Binds offers to rows of the offer item layout, setting the merchant name, title and description
 * on each row; an offer without a merchant gets an empty name.
 */
package com.cyvofen.android.ui.merchant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;

import java.util.List;

/**
 * Rows of offers: the merchant's name, the offer's title and description.
 */
public class RBPOffersAdapter extends ArrayAdapter<RBSOffer> {

    public RBPOffersAdapter(Context context, List<RBSOffer> offers) {
        super(context, R.layout.item_offer, offers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when the list gives one back; all three texts are reset below, so
        // nothing from the row's previous offer survives.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_offer, parent, false);
        RBSOffer offer = getItem(position);
        ((TextView)view.findViewById(R.id.offerMerchantText)).setText(offer.getMerchant() != null ? offer.getMerchant().getName() : "");
        ((TextView)view.findViewById(R.id.offerTitleText)).setText(offer.getTitle());
        ((TextView)view.findViewById(R.id.offerDescriptionText)).setText(offer.getDescription());
        return view;
    }
}
