// Not Play Billing API: the Play Store's side of the billing stand-in (com.android.billingclient.api). What the store
// sells and what this user has bought; empty, so the stand-in answers unpaid, unless a test's own call fills it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayStore {
    /** The products the store sells. */
    public static final List<o> products = new ArrayList<>();
    /** The purchases the user makes or has made: a purchase flow for a product answers with its purchases. */
    public static final List<j> purchases = new ArrayList<>();
    /** The tokens of the purchases consumed. */
    static final Set<String> consumed = new HashSet<>();

    public static void clear() {
        products.clear();
        purchases.clear();
        consumed.clear();
    }

    /** The purchases not consumed, of one product or (sku null) of all. */
    static List<j> owned(String sku) {
        List<j> owned = new ArrayList<>();
        for (j p : purchases) {
            if (!consumed.contains(p.a()) && (sku == null || sku.equals(p.sku))) {
                owned.add(p);
            }
        }
        return owned;
    }
}
