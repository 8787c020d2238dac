/*
 * Binds products to item_product rows. For each row it scans the product's comparisons for the
 * lowest price and shows that price with the number of comparisons. When the adapter was built
 * with showCashback, the row also shows the cheapest merchant's cash-back text.
 */
package com.cyvofen.android.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.List;

/**
 * Rows of products: the name, the lowest price and how many stores sell it, and (when asked) the
 * cash back of the cheapest store.
 */
public class RBPProductsAdapter extends ArrayAdapter<RBSProduct> {
    /**
     * Fixed at construction; when false, the cash-back view is hidden on every row.
     */
    private final boolean showCashback;

    public RBPProductsAdapter(Context context, int textViewResourceId, List<RBSProduct> products, boolean grid, boolean showCashback) {
        super(context, R.layout.item_product, textViewResourceId, products);
        this.showCashback = showCashback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_product, parent, false);
        RBSProduct product = getItem(position);

        RBSProductComparison cheapest = null;
        // A linear scan in which a tie keeps the earlier comparison, because only a strictly lower
        // price replaces it; with prices 12.0, 9.5 and 9.5 the second one is chosen.
        for (RBSProductComparison comparison : product.getComparisons()) {
            if (cheapest == null || comparison.getPrice() < cheapest.getPrice()) {
                cheapest = comparison;
            }
        }

        ((TextView) view.findViewById(R.id.productNameText)).setText(product.getName());
        TextView priceText = (TextView) view.findViewById(R.id.productPriceText);
        // With no comparisons the price line is blank; otherwise homeProductOffers gets the
        // formatted lowest price and the comparison count, for example 9.5 and 3.
        priceText.setText(cheapest == null ? "" : getContext().getString(R.string.homeProductOffers,
                RBPTextUtil.getMoneyFormatter(getContext()).format(cheapest.getPrice()), product.getComparisons().size()));
        TextView cashbackText = (TextView) view.findViewById(R.id.percentCashbackText);
        boolean cashback = showCashback && cheapest != null && cheapest.getMerchant() != null;
        // Visibility is set on every bind, so a recycled row that showed cash back hides it for a
        // product without any.
        cashbackText.setVisibility(cashback ? View.VISIBLE : View.GONE);
        if (cashback) {
            cashbackText.setText(RBPTextUtil.cashbackMessage(getContext(), cheapest.getMerchant()));
        }
        return view;
    }
}
