// Stand-in for Play Billing's BillingFlowParams under its shrunk name e, with its builder e.a_2.
package com.android.billingclient.api;

public class e {
    final o skuDetails;

    private e(o skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** newBuilder */
    public static a_2 k() {
        return new a_2();
    }

    public static class a_2 {
        private o skuDetails;

        /** setSkuDetails */
        public a_2 a(o skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** build */
        public e a() {
            return new e(skuDetails);
        }
    }
}
