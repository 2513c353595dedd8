// Stand-in for Play Billing's ConsumeResponseListener under its shrunk name i.
package com.android.billingclient.api;

public interface i {
    /** onConsumeResponse */
    void a(f billingResult, String purchaseToken);
}
