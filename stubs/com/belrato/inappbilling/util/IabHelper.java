package com.belrato.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's billing helper and the Play billing service behind it, which are not
 * rebuilt: nothing is paid, and no SKU has a price or a purchase unless a test's own call sets one.
 */
public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Map<String, String> currencyBySku = new HashMap<>();
    private final Map<String, Purchase> purchaseBySku = new HashMap<>();
    private int purchaseRequestCode;
    private Purchase purchasing;
    private OnIabPurchaseFinishedListener purchaseListener;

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

    /**
     * For a test's own use: the purchase billing reports as paid when its SKU is bought.
     */
    public void setPurchase(Purchase purchase) {
        purchaseBySku.put(purchase.getSku(), purchase);
    }

    /**
     * Opens the purchase screen for sku, whose result comes back through handleActivityResult. A
     * SKU with no purchase is refused at once, unpaid.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchasing = purchaseBySku.get(sku);
        if (purchasing == null) {
            listener.onIabPurchaseFinished(new IabResult(false), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(new Intent("com.belrato.inappbilling.PURCHASE").putExtra("sku", sku), requestCode);
    }

    /**
     * The purchase screen's result: paid when the user completed it. False for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        boolean paid = resultCode == Activity.RESULT_OK;
        listener.onIabPurchaseFinished(new IabResult(paid), paid ? purchasing : null);
        return true;
    }
}
