package com.belrato.inappbilling.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's billing helper and the Play billing service behind it, which are not
 * rebuilt: nothing is paid, and no SKU has a price unless a test's own call sets one.
 */
public class IabHelper {

    private final Map<String, String> currencyBySku = new HashMap<>();

    public IabHelper(Context context) {
    }

    /**
     * For a test's own use: the price currency the billing service reports for sku.
     */
    public void setPriceCurrencyCode(String sku, String currencyCode) {
        currencyBySku.put(sku, currencyCode);
    }

    public String getPriceCurrencyCode(String sku) {
        return currencyBySku.get(sku);
    }
}
