// Stand-in for Play Billing's PurchaseHistoryRecord under its shrunk name l: the record of a purchase made.
package com.android.billingclient.api;

public class l {
    private final j purchase;

    l(j purchase) {
        this.purchase = purchase;
    }

    /** getSku */
    public String a() {
        return purchase.sku;
    }

    /** getPurchaseToken */
    public String b() {
        return purchase.a();
    }

    /** getOriginalJson */
    public String c() {
        return purchase.d();
    }

    /** getSignature */
    public String d() {
        return purchase.e();
    }
}
