/*
 * Drives the Google Mobile Ads banner custom event under Robolectric and records every listener
 * callback, in order, into one list. The request helper asks for a 320x50 banner, reaches the
 * adapter's private mBridge by reflection to get its LorlevikAdView, and waits for the page's
 * WebView to be added. open() then hands a URL to that WebView's client, which the tests use to
 * signal success, a click or a failure code from the page.
 */
package jp.lorlevik.mediation.gma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;
import jp.lorlevik.fluctsdk.banner.LorlevikAdView;
import jp.lorlevik.mediation.gma.adapter.LorlevikBannerAdapter;

/** Drives the banner custom event as Google Mobile Ads does: made by class name, then asked for a banner. */
@RunWith(RobolectricTestRunner.class)
public class LorlevikMediationBannerAdAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds views, Integer error codes and the strings clicked and left, so one equality check
     * covers both the kind and the order of callbacks.
     */
    private final List<Object> events = new ArrayList<>();

    private final CustomEventBannerListener listener = new CustomEventBannerListener() {
        public void onAdLoaded(View view) { events.add(view); }
        public void onAdFailedToLoad(int errorCode) { events.add(errorCode); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdLeftApplication() { events.add("left"); }
    };

    private final MediationAdRequest request = new MediationAdRequest() {
        public boolean isTesting() { return false; }
        public int taggedForChildDirectedTreatment() { return -1; }
    };

    /** Requests a 320x50 banner and gives back the page's WebView once the ad id is in. */
    private WebView request(CustomEventBanner adapter) throws Exception {
        // Passes "g1,u1" as the server parameter, together with a request that is not a test
        // request and leaves child-directed treatment at -1.
        adapter.requestBannerAd(activity, listener, "g1,u1", new AdSize(320, 50), request, null);
        Field bridge = LorlevikMediationBannerAdAdapter.class.getDeclaredField("mBridge");
        bridge.setAccessible(true);
        LorlevikAdView view = ((LorlevikBannerAdapter) bridge.get(adapter)).adView;
        // The WebView is the view's only child once it is attached, and the await polls for that.
        AdRequestTest.await(() -> view.getChildCount() == 1);
        return (WebView) view.getChildAt(0);
    }

    private static void open(WebView webView, String url) {
        // Calling shouldOverrideUrlLoading directly acts as if the page navigated, so the adapter
        // sees the URL without a real load.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void loadedBannerGoesToTheListenerAndOnDestroyUnloadsIt() throws Exception {
        AdRequestTest.installPlayServices(activity);
        CustomEventBanner adapter = (CustomEventBanner) Class.forName("jp.lorlevik.mediation.gma.LorlevikMediationBannerAdAdapter")
                .getDeclaredConstructor().newInstance();
        WebView webView = request(adapter);

        // The succeeded URL makes the adapter report onAdLoaded with the LorlevikAdView that is
        // the WebView's parent.
        open(webView, "lorlevik://succeeded");
        LorlevikAdView view = (LorlevikAdView) events.get(0);
        assertSame(view, webView.getParent());
        // An ordinary https URL is reported as a click followed by the user leaving the app.
        open(webView, "https://example.com/landing");
        assertEquals(Arrays.asList(view, "clicked", "left"), events);

        // onDestroy marks the view unloaded and removes the WebView from it.
        adapter.onDestroy();
        assertTrue(view.isUnloaded());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void failuresReachTheListenerAsMediationErrorCodes() throws Exception {
        CustomEventBanner adapter = new LorlevikMediationBannerAdAdapter();
        // No Play services: no advertising id.
        adapter.requestBannerAd(activity, listener, "g1,u1", new AdSize(320, 50), request, null);
        // The failure without an advertising id must be recorded before Play services are
        // installed for the second request.
        AdRequestTest.await(() -> !events.isEmpty());

        AdRequestTest.installPlayServices(activity);
        // Same adapter again: the page reports code no_ads, and the listener receives 3 after the
        // earlier 1.
        open(request(adapter), "lorlevik://failed?code=no_ads");
        assertEquals(Arrays.asList(1, 3), events);
    }
}
