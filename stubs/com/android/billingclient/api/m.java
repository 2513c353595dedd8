// Stand-in for Play Billing's PurchaseHistoryResponseListener under its shrunk name m.
package com.android.billingclient.api;

import java.util.List;

public interface m {
    /** onPurchaseHistoryResponse */
    void a(f billingResult, List<l> purchaseHistoryRecords);
}
