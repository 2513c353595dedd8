// Stand-in for Play Billing's PurchasesUpdatedListener under its shrunk name n.
package com.android.billingclient.api;

import java.util.List;

public interface n {
    /** onPurchasesUpdated */
    void a(f billingResult, List<j> purchases);
}
