// Stand-in for Play Billing's BillingClientStateListener under its shrunk name d.
package com.android.billingclient.api;

public interface d {
    /** onBillingSetupFinished */
    void a(f billingResult);

    /** onBillingServiceDisconnected */
    void a();
}
