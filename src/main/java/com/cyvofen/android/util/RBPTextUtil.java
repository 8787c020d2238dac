package com.cyvofen.android.util;

import android.content.Context;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;

import java.text.DecimalFormat;

/**
 * Text for cash-back figures.
 */
public class RBPTextUtil {

    /**
     * The merchant's best cash back with the app's cash-back term, for example "5% Cash Back" or
     * "$2.50 Cash Back".
     */
    public static String cashbackMessage(Context context, RBSMerchant merchant) {
        String value;
        if (RBSMerchant.CashbackTypeAmount.equals(merchant.getCashbackType())) {
            value = getMoneyFormatter(context).format(merchant.getCashbackHigh());
        } else {
            value = new DecimalFormat("0.##").format(merchant.getCashbackHigh()) + "%";
        }
        return context.getString(R.string.base_cashbackMessage, value, context.getString(R.string.cashBackCapitalized));
    }

    /**
     * A formatter for money amounts, from the base_moneyFormat pattern (e.g. "$#,##0.00").
     */
    public static DecimalFormat getMoneyFormatter(Context context) {
        return new DecimalFormat(context.getString(R.string.base_moneyFormat));
    }
}
