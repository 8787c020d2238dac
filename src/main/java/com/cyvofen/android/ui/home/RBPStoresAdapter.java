/*
 * Fills a list or grid with merchants. Each cell shows the merchant's name and then either its
 * cash back message or the no-cash-back string. Views the framework recycles through convertView
 * are reused, and both texts are set on every bind, so a reused cell never keeps the previous
 * merchant's values.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.List;

/**
 * Stores with their best cash back: rows of the given layout, or grid cells when grid is set.
 */
public class RBPStoresAdapter extends ArrayAdapter<RBSMerchant> {
    private final int layout;

    public RBPStoresAdapter(Context context, int textViewResourceId, List<RBSMerchant> merchants, boolean grid, int layout) {
        super(context, layout, textViewResourceId, merchants);
        // With grid true, getView inflates every new cell from the grid item layout and ignores
        // the layout argument.
        this.layout = grid ? R.layout.item_store_grid : layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when the list gives no recycled one; either way it must contain
        // nameText and percentCashbackText, because both are looked up below.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        RBSMerchant merchant = getItem(position);
        ((TextView) view.findViewById(R.id.nameText)).setText(merchant.getName());
        ((TextView) view.findViewById(R.id.percentCashbackText)).setText(merchant.getCashbackHigh() > 0
                ? RBPTextUtil.cashbackMessage(getContext(), merchant) : getContext().getString(R.string.noCashBack));
        return view;
    }
}
