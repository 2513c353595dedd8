// Stand-in for Play Billing's SkuDetails under its shrunk name o. Made from the product's JSON ("productId", "price",
// "price_amount_micros", "price_currency_code").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class o {
    private final String originalJson;
    private final JSONObject json;

    public o(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    /** getSku */
    public String a() {
        return json.optString("productId");
    }

    /** getPrice */
    public String c() {
        return json.optString("price");
    }

    /** getPriceAmountMicros */
    public long d() {
        return json.optLong("price_amount_micros");
    }

    /** getPriceCurrencyCode */
    public String e() {
        return json.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
