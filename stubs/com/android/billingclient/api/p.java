// Stand-in for Play Billing's SkuDetailsParams under its shrunk name p, with its builder p.a_2.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class p {
    final List<String> skus;

    private p(List<String> skus) {
        this.skus = skus;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();

        /** setSkusList */
        public a_2 a(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** setType: the stand-in's store sells one type, "inapp". */
        public a_2 a(String type) {
            return this;
        }

        /** build */
        public p a() {
            return new p(skus);
        }
    }
}
