/*
 * Parses a purchase's JSON once, in the constructor, and keeps both the raw JSON and its signature
 * next to the fields read from it. Every field is final, so getters return only what the
 * constructor read. Malformed JSON throws JSONException and no Purchase is made.
 */
package com.belrato.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: the purchase JSON and its signature.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString returns an empty string for an absent key, so a missing order id, product id
        // or payload reads as "" rather than null.
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        // Reads "token" first and falls back to "purchaseToken" only when "token" is absent. When
        // both are absent the result is "".
        this.token = json.optString("token", json.optString("purchaseToken"));
        this.developerPayload = json.optString("developerPayload");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
