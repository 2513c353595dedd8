/*
 * Exercises AppActivity's payment calls against the PlayStore lists that the billing client reads.
 * Each test fills in the products and purchases, calls a payment entry point, then idles the main
 * looper so the client's posted callbacks run. payState is checked before and after the idle
 * because the client answers only on the main thread: the tests see 1 while a request waits, and 0
 * or 2001 once it is handled.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.j;
import com.android.billingclient.api.o;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityPaymentTest {
    /**
     * The product these tests sell and buy. item_a_001 in the third test is never put on sale, so
     * it has no details.
     */
    static final String SKU = "jp.co.belvatia.funghisden.item_a_002";
    AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reuses AppActivityTest.start, so every test begins with cleared statics, empty PlayStore
        // lists and a ready billing connection.
        activity = AppActivityTest.start().get();
    }

    /**
     * Adds a product whose details carry the price text, the amount in micro-units and the
     * currency. For example, 250_000_000 micros reads back as 250.0.
     */
    static void sell(String sku, String price, long micros) throws Exception {
        PlayStore.products.add(new o("{\"productId\":\"" + sku + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"JPY\"}"));
    }

    /**
     * Builds a purchase of SKU: state 1 is purchased and 2 is pending. The signature is "sig-"
     * plus the token, so a saved receipt shows which purchase it came from.
     */
    static j purchase(String token, int state, boolean acknowledged) throws Exception {
        return new j("{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + "}", "sig-" + token);
    }

    static void idle() {
        // Runs what was posted to the main looper, where the billing client delivers every result.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pricesAreStoredFromTheSkuDetails() throws Exception {
        sell(SKU, "¥250", 250_000_000L);
        sell("other.item", "¥1", 1_000_000L);
        assertEquals(0, AppActivity.payment("Prices", ""));
        assertEquals(1, AppActivity.payState());
        idle();
        assertEquals(0, AppActivity.payState());
        assertEquals("¥250", AppActivity.payPriceS(SKU));
        // 250_000_000 / 1_000_000 = 250.0, so the numeric price is derived from the micros, not
        // parsed from "¥250".
        assertEquals(250.0, AppActivity.payPriceN(SKU), 1e-9);
        assertEquals("JPY", AppActivity.currencyCode());
        // Only the game's own products are asked for.
        assertEquals("", AppActivity.payPriceS("other.item"));
    }

    @Test
    public void purchaseIsConsumedAndItsReceiptSaved() throws Exception {
        sell(SKU, "¥250", 250_000_000L);
        AppActivity.payment("Prices", "");
        idle();
        // Added before the flow starts because the purchase flow answers with the owned purchases
        // of the product. An empty list comes back as a cancel.
        PlayStore.purchases.add(purchase("tok-1", 1, false));
        assertEquals(0, AppActivity.payment(SKU, "user-1"));
        assertEquals(1, AppActivity.payState());
        idle();
        assertEquals(2001, AppActivity.payState());
        // payment keeps the uuid in the default shared preferences, which paymentRecover needs
        // before it consumes anything.
        assertEquals("user-1", PreferenceManager.getDefaultSharedPreferences(activity).getString("uuid", ""));
        assertTrue(AppActivity.verifyReceiptBoby().contains("\"signature\":\"sig-tok-1\""));
        // Consumed: a recovery finds nothing more to consume.
        assertEquals(0, AppActivity.paymentRecover());
        assertEquals(0, AppActivity.payState());
    }

    @Test
    public void nothingIsBoughtWithoutDetailsUuidProductOrPurchase() throws Exception {
        sell(SKU, "¥250", 250_000_000L);
        // No prices have been fetched yet, so there are no details to buy from and payment refuses
        // with 1.
        assertEquals(1, AppActivity.payment(SKU, "user-1"));
        AppActivity.payment("Prices", "");
        idle();
        assertEquals(1, AppActivity.payment(SKU, ""));
        assertEquals(1, AppActivity.payment("jp.co.belvatia.funghisden.item_a_001", "user-1"));
        // The flow is launched, but the user buys nothing.
        assertEquals(0, AppActivity.payment(SKU, "user-1"));
        idle();
        assertEquals(0, AppActivity.payState());
        assertFalse(AppActivity.receiptFileExists());
    }

    @Test
    public void recoveryConsumesThePurchasesNotConsumed() throws Exception {
        // One pending, one already acknowledged, one purchased and unacknowledged. Only the last
        // is expected to end up in the receipt.
        PlayStore.purchases.add(purchase("tok-pending", 2, false));
        PlayStore.purchases.add(purchase("tok-acked", 1, true));
        PlayStore.purchases.add(purchase("tok-open", 1, false));
        // Without the user's uuid nothing is consumed.
        assertEquals(0, AppActivity.paymentRecover());
        assertEquals(0, AppActivity.payState());
        // With a uuid stored, the next recovery goes on to consume.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uuid", "user-1").apply();
        assertEquals(0, AppActivity.paymentRecover());
        assertEquals(1, AppActivity.payState());
        idle();
        assertEquals(2001, AppActivity.payState());
        assertTrue(AppActivity.verifyReceiptBoby().contains("tok-open"));
        // tok-open is now consumed, so a second recovery has nothing to start.
        assertEquals(0, AppActivity.paymentRecover());
        assertTrue(AppActivity.receiptFileRemove());
        // The idle comes before the check, so nothing still posted can write the file back.
        idle();
        assertFalse(AppActivity.receiptFileExists());
    }
}
