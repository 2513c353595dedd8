/*
 * Tests the banner view under Robolectric. It builds LorlevikAdView with a recording listener,
 * attaches it to an activity and loads it, then acts as the ad page by passing URLs to the
 * WebView's client. The checks cover listener events, the HTML handed to the WebView, the last
 * JavaScript sent back into the page, and the intents started. Every listener callback appends to
 * the shared events list, which is the main thing asserted, so tests clear it between phases.
 * setUp gives the activity Play services and a stored advertising ID, so the page can carry an ifa
 * value.
 */
package jp.lorlevik.fluctsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;

@RunWith(RobolectricTestRunner.class)
public class LorlevikAdViewTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Listener callbacks in the order they came, each as a short string. "failed" entries carry
     * the error code name.
     */
    private final List<String> events = new ArrayList<>();

    private final LorlevikAdView.Listener listener = new LorlevikAdView.Listener() {
        public void onLoaded() { events.add("loaded"); }
        public void onFailedToLoad(@NonNull LorlevikErrorCode errorCode) { events.add("failed " + errorCode); }
        public void onLeftApplication() { events.add("left"); }
        public void onUnloaded() { events.add("unloaded"); }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        AdRequestTest.installPlayServices(activity);
        // commit() writes synchronously, so the stored advertising ID is in place before any
        // banner built later reads it.
        activity.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AdvertisingIdClient.KEY_ID, "ifa-1").commit();
    }

    private LorlevikAdView banner() {
        return new LorlevikAdView(activity, "g1", "u1", LorlevikAdSize.SIZE_320X50, null, listener);
    }

    /** Adds the banner to the activity and loads it: the page waits in its WebView. */
    private WebView load(LorlevikAdView view) throws InterruptedException {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.loadAd();
        // The WebView is added after loading work that does not finish inside loadAd, so the
        // helper waits for the banner's single child before returning it.
        AdRequestTest.await(() -> view.getChildCount() == 1);
        return (WebView) view.getChildAt(0);
    }

    /** What the ad's script does: it opens a link. */
    static void open(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static String lastJs(WebView webView) {
        // Only the most recent script is returned, so each assertion sees only the last bridge
        // call the banner made.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void bannerBuiltInCodeLoadsThePageAndReportsLoaded() throws Exception {
        LorlevikAdView view = banner();
        WebView webView = load(view);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://ads.example", page.baseUrl);
        assertTrue(page.data.contains("<script type=\"text/javascript\" src=\"https://ads.example/p.js\">"));
        // The expected text includes the template's exact spacing, so any change to the whitespace
        // of the generated page breaks this match.
        assertTrue(page.data.contains("\"g1\",        {u1: \".lorlevik-unit-u1\"}"));
        assertTrue(page.data.contains("\"ifa\":\"ifa-1\",\"lmt\":false"));
        assertTrue(page.data.contains("\"w\":\"320\",\"h\":\"50\""));
        assertTrue(page.data.contains("var env = {};"));
        assertTrue(page.data.contains("window.mraidbridge = {"));
        // Building the page alone reports nothing; "loaded" comes only when the page signals
        // success.
        assertEquals(Arrays.asList(), events);

        open(webView, "lorlevik://succeeded");
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(view.isLoaded());
        // Reporting success also makes the banner push a screen size into the page's bridge.
        assertEquals("window.mraidbridge.setScreenSize(320.0,470.0);", lastJs(webView));
    }

    @Test
    public void bannerFromXmlAttributesLoadsAndEachFailureCodeIsMapped() throws Exception {
        // The XML path takes the size as the string "300x250", and the check on the WebView's
        // layout width below shows that it is parsed to 300.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.groupId, "g2").addAttribute(R.attr.unitId, "u2")
                .addAttribute(R.attr.adSize, "300x250").build();
        LorlevikAdView xmlView = new LorlevikAdView(activity, attrs);
        WebView webView = load(xmlView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("{u2: \".lorlevik-unit-u2\"}"));
        assertEquals(300, webView.getLayoutParams().width);
        // A failure signal unloads the banner and removes its WebView, so there are no children
        // left.
        open(webView, "lorlevik://failed?code=no_ads");
        assertTrue(xmlView.isUnloaded());
        assertEquals(0, xmlView.getChildCount());

        // Each pair is the code in the failure URL and the error code the listener expects. A code
        // outside the known ones, such as "teapot", maps to UNKNOWN.
        String[][] cases = {{"server_error", "SERVER_ERROR"}, {"no_ads", "NO_ADS"}, {"bad_request", "BAD_REQUEST"},
                {"teapot", "UNKNOWN"}};
        for (String[] c : cases) {
            events.clear();
            // A fresh banner for each case keeps one failure from affecting the next; each one is
            // added to the content view by load.
            open(load(banner()), "lorlevik://failed?code=" + c[0]);
            // The banner reports "unloaded" before the failure, on every case.
            assertEquals(Arrays.asList("unloaded", "failed " + c[1]), events);
        }
    }

    @Test
    public void badIdsSizeOrContextFailAsTheCodeSays() {
        // Empty group and unit IDs are refused when the banner is built, not when it loads.
        assertThrows(IllegalArgumentException.class,
                () -> new LorlevikAdView(activity, "", "u1", LorlevikAdSize.SIZE_320X50, null, listener));
        assertThrows(IllegalArgumentException.class,
                () -> new LorlevikAdView(activity, "g1", "", LorlevikAdSize.SIZE_320X50, null, listener));
        // "1x1" is refused as a size string.
        assertThrows(IllegalArgumentException.class,
                () -> new LorlevikAdView(activity, "g1", "u1", "1x1", null, listener));
        // Building from a context alone, with no attributes and so no IDs, is refused too.
        assertThrows(IllegalArgumentException.class, () -> new LorlevikAdView(activity));

        // With an application context, building succeeds. The refusal comes only when the banner
        // is attached to a window.
        LorlevikAdView noActivity = new LorlevikAdView(activity.getApplicationContext(), "g1", "u1",
                LorlevikAdSize.SIZE_320X50, null, listener);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertThrows(IllegalStateException.class, () -> content.addView(noActivity));
    }

    @Test
    public void unloadRemovesTheWebViewAndTheBannerUnloadsWithItsActivity() throws Exception {
        LorlevikAdView view = banner();
        WebView webView = load(view);
        open(webView, "lorlevik://succeeded");

        view.unloadAd();
        // The second unload must add no event, so "unloaded" is reported once.
        view.unloadAd();
        assertEquals(Arrays.asList("loaded", "unloaded"), events);
        assertEquals(0, view.getChildCount());
        // Unloading destroys the WebView as well as detaching it.
        assertTrue(shadowOf(webView).wasDestroyCalled());

        events.clear();
        LorlevikAdView second = banner();
        load(second);
        // Destroying the activity unloads the banner attached to it, even without an explicit
        // unloadAd.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("unloaded"), events);
        assertTrue(second.isUnloaded());
    }

    @Test
    public void aSecondLoadIsReportedAndKeepsTheShownAd() throws Exception {
        LorlevikAdView view = banner();
        WebView webView = load(view);
        open(webView, "lorlevik://succeeded");

        // A second loadAd on a loaded banner is refused through the listener, not by an exception.
        // The shown ad stays as it is, and its WebView is not destroyed.
        view.loadAd();
        assertEquals(Arrays.asList("loaded", "failed UNSUPPORTED_OPERATION"), events);
        assertTrue(view.isLoaded());
        assertEquals(1, view.getChildCount());
        assertFalse(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void mraidOpenAndPlayVideoStartActivities() throws Exception {
        WebView webView = load(banner());
        open(webView, "lorlevik://succeeded");

        // The url parameter is URL-encoded. The banner decodes it, opens it with ACTION_VIEW in a
        // new task, reports "left", and tells the page the native call finished.
        open(webView, "mraid://open?url=https%3A%2F%2Fexample.com%2Flanding");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/landing", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Arrays.asList("loaded", "left"), events);
        assertEquals("window.mraidbridge.nativeCallComplete('open');", lastJs(webView));

        // playVideo decodes the url parameter as VAST text and passes it to the video activity in
        // the VAST_CONTENT extra.
        open(webView, "mraid://playVideo?url=%3CVAST%2F%3E");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorlevikAdVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("<VAST/>", video.getStringExtra("jp.lorlevik.fluctsdk.banner.VAST_CONTENT"));
        assertEquals("window.mraidbridge.nativeCallComplete('playVideo');", lastJs(webView));
    }

    @Test
    public void viewabilityAndExposureFollowTheViewOnceListenedTo() throws Exception {
        LorlevikAdView view = banner();
        WebView webView = load(view);
        open(webView, "lorlevik://succeeded");
        String beforeListening = lastJs(webView);
        // Before the page adds a listener, a draw pass must send nothing new to the page.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertEquals(beforeListening, lastJs(webView));

        // Adding a listener pushes the current state at once, without waiting for the next draw.
        open(webView, "mraid://addEventListener?event=viewableChange");
        assertEquals("window.mraidbridge.setIsViewable(true);", lastJs(webView));
        open(webView, "mraid://addEventListener?event=exposureChange");
        assertEquals("window.mraidbridge.setExposure(100);", lastJs(webView));

        // Half of it above the top of the screen.
        view.setTranslationY(-25);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertEquals("window.mraidbridge.setExposure(50);", lastJs(webView));

        // Off the screen up and to the left: no area on either axis is no area at all.
        view.setTranslationX(-1000);
        view.setTranslationY(-1000);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertEquals("window.mraidbridge.setExposure(0);", lastJs(webView));
    }
}
