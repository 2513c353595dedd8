// Stand-in for Play Billing's SkuDetailsResponseListener under its shrunk name q.
package com.android.billingclient.api;

import java.util.List;

public interface q {
    /** onSkuDetailsResponse */
    void a(f billingResult, List<o> skuDetailsList);
}
