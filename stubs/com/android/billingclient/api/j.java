// Stand-in for Play Billing's Purchase under its shrunk name j, with PurchasesResult as j.a_2. Made from the purchase's
// JSON ("productId", "purchaseToken", "purchaseState": 1 purchased or 2 pending, "acknowledged") and its signature.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class j {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    final String sku;

    public j(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.sku = json.optString("productId");
    }

    /** getPurchaseToken */
    public String a() {
        return json.optString("purchaseToken");
    }

    /** getPurchaseState */
    public int b() {
        return json.optInt("purchaseState");
    }

    /** isAcknowledged */
    public boolean c() {
        return json.optBoolean("acknowledged");
    }

    /** getOriginalJson */
    public String d() {
        return originalJson;
    }

    /** getSignature */
    public String e() {
        return signature;
    }

    public static class a_2 {
        private final int responseCode;
        private final List<j> purchases;

        a_2(int responseCode, List<j> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** getResponseCode */
        public int b() {
            return responseCode;
        }

        /** getPurchasesList */
        public List<j> c() {
            return purchases;
        }
    }
}
