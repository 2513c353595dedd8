// Stand-in for Play Billing's ConsumeParams under its shrunk name h, with its builder h.a_2.
package com.android.billingclient.api;

public class h {
    final String purchaseToken;

    private h(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private String purchaseToken;

        /** setDeveloperPayload: the stand-in's store keeps none. */
        public a_2 b(String developerPayload) {
            return this;
        }

        /** setPurchaseToken */
        public a_2 a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** build */
        public h a() {
            return new h(purchaseToken);
        }
    }
}
