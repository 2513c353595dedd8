// Stand-in for Play Billing's BillingResult under its shrunk name f.
package com.android.billingclient.api;

public class f {
    private final int responseCode;

    f(int responseCode) {
        this.responseCode = responseCode;
    }

    /** getResponseCode */
    public int a() {
        return responseCode;
    }
}
