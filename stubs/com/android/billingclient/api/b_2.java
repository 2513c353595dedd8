// Stand-in for Play Billing's BillingClient (library 2.x) under its shrunk name b_2, with its builder b_2.a_2. It
// serves what PlayStore holds (nothing unless a test sets it) and calls its listeners back on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final n purchasesListener;
    private boolean ready;

    private b_2(n purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** newBuilder */
    public static a_2 a(Context context) {
        return new a_2();
    }

    public static class a_2 {
        private n listener;

        /** enablePendingPurchases */
        public a_2 a() {
            return this;
        }

        /** setListener */
        public a_2 a(n listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public b_2 b() {
            return new b_2(listener);
        }
    }

    /** isReady */
    public boolean a() {
        return ready;
    }

    /** startConnection */
    public void a(final d listener) {
        // Always connects with OK, unlike the real client, which can fail to bind.
        handler.post(() -> {
            ready = true;
            listener.a(new f(OK));
        });
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    /** queryPurchases: the purchases not consumed. */
    public j.a_2 a(String skuType) {
        if (!ready) {
            return new j.a_2(SERVICE_DISCONNECTED, null);
        }
        // The real client returns only purchases of skuType; this stub ignores it and returns
        // every unconsumed purchase of any type.
        return new j.a_2(OK, PlayStore.owned(null));
    }

    /** queryPurchaseHistoryAsync: every purchase made, consumed or not. */
    public void a(String skuType, final m listener) {
        final List<l> records = new ArrayList<>();
        for (j p : PlayStore.purchases) {
            records.add(new l(p));
        }
        handler.post(() -> listener.a(new f(OK), records));
    }

    /** consumeAsync */
    public void a(final h params, final i listener) {
        handler.post(() -> {
            boolean owned = false;
            for (j p : PlayStore.owned(null)) {
                owned |= p.a().equals(params.purchaseToken);
            }
            if (owned) {
                PlayStore.consumed.add(params.purchaseToken);
            }
            listener.a(new f(owned ? OK : ITEM_NOT_OWNED), params.purchaseToken);
        });
    }

    /** querySkuDetailsAsync */
    public void a(p params, final q listener) {
        final List<o> details = new ArrayList<>();
        for (o product : PlayStore.products) {
            if (params.skus.contains(product.a())) {
                details.add(product);
            }
        }
        handler.post(() -> listener.a(new f(OK), details));
    }

    /** launchBillingFlow: the store answers with the user's purchases of the product, or the user cancels. */
    public f a(Activity activity, e params) {
        if (!ready) {
            return new f(SERVICE_DISCONNECTED);
        }
        final List<j> bought = PlayStore.owned(params.skuDetails.a());
        handler.post(() -> {
            if (bought.isEmpty()) {
                purchasesListener.a(new f(USER_CANCELED), null);
            } else {
                purchasesListener.a(new f(OK), bought);
            }
        });
        return new f(OK);
    }
}
