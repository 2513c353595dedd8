/*
 * Runs NativeAdRouter from end to end against a local AdServer. Each test answers the ad request
 * path with a JSON body and builds a router whose listener renders the ad into a FrameLayout as
 * soon as it loads. The tests then check the listener calls, the rendered views, the tracker and
 * image requests the server received, and the log events uploaded to it. Time on the main looper
 * is advanced with pass() so viewability timers fire, while work on other threads is awaited with
 * polling. The shared calls list records every listener callback in order. The last tests check
 * BitmapCache and ViewabilityObserver on their own.
 */
package jp.lorlevik.fluctsdk.core;

import static jp.lorlevik.fluctsdk.adrequest.AdRequestTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.LorlevikViewBinder.Element;
import jp.lorlevik.fluctsdk.R;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTask;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;
import jp.lorlevik.fluctsdk.adrequest.HttpRequest;
import jp.lorlevik.fluctsdk.adrequest.NativeAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import localserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeAdRouterTest {
    private static final String CDN = "https://cdn.sdk-assets.example";
    private static final String LINK = "https://ads.example/landing";
    /**
     * Built with single quotes and switched to double quotes. The test expects the image whose
     * type is 3 to be the main image, with the type-1 image going to the icon view.
     */
    private static final String IMAGE_ASSET = ("{'title':'Title','description':'Desc','buttonLabel':'Install',"
            + "'optoutURL':'https://ads.example/optout','optoutIconURL':'" + CDN + "/adchoice.png',"
            + "'img':[{'type':1,'url':'" + CDN + "/icon.png'},{'type':3,'url':'" + CDN + "/main.png'}],"
            + "'link':{'url':'" + LINK + "'}}").replace('\'', '"');
    /**
     * A 4-second linear ad. The start tracker carries a ${inview_ratio} placeholder, which the
     * video test expects to be replaced by a number.
     */
    private static final String VAST = "<VAST version='3.0'><Ad><InLine>"
            + "<Impression>https://collector.example/vast-imp</Impression><Creatives><Creative><Linear>"
            + "<Duration>00:00:04</Duration><TrackingEvents>"
            + "<Tracking event='start'>https://collector.example/t/start?ratio=${inview_ratio}</Tracking>"
            + "<Tracking event='firstQuartile'>https://collector.example/t/q1</Tracking>"
            + "<Tracking event='midpoint'>https://collector.example/t/q2</Tracking>"
            + "<Tracking event='thirdQuartile'>https://collector.example/t/q3</Tracking>"
            + "<Tracking event='complete'>https://collector.example/t/complete</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>" + LINK + "</ClickThrough></VideoClicks>"
            + "<MediaFiles><MediaFile delivery='progressive' type='video/mp4'>" + CDN + "/v.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    /**
     * Saved so tearDown can restore it after the video test switches the default locale to German.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private final List<String> calls = new ArrayList<>();
    private AdServer server;
    private Activity activity;
    private FrameLayout parent;
    private NativeAdRouter router;
    private LorlevikNativeAdContent content;
    private View adView;

    /** Renders the ad as soon as it loads, as an app does. */
    private final NativeAdRouter.NativeAdListener listener = new NativeAdRouter.NativeAdListener() {
        public void onLoaded(LorlevikNativeAdContent loaded) {
            content = loaded;
            calls.add("loaded");
            adView = router.createView(parent);
            parent.addView(adView);
        }
        // Failures record the error code and message, so tests can tell refusals that share a
        // code, such as the two BAD_REQUEST cases.
        public void onFailedToLoad(LorlevikAdError error) { calls.add("failedToLoad " + error.getCode() + " " + error.getMessage()); }
        public void onFailedToRender(LorlevikAdError error) { calls.add("failedToRender " + error.getCode()); }
        public void onClicked() { calls.add("clicked"); }
        public void onLoggingImpression() { calls.add("impression"); }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        // Log uploads and trackers get plain success answers, so requests to them are recorded and
        // not retried as failures.
        server.answer("/ncr/a", 200, "application/json", "{}");
        for (String path : new String[] {"/imp", "/vimp", "/vast-imp", "/noad"}) {
            server.answer(path, 200, "text/plain", "");
        }
        AdRequestTest.installPlayServices(RuntimeEnvironment.getApplication());
        // The bitmap cache lives beyond a single test. Emptying it makes each test fetch its
        // images again and gives the destroy test's eviction check meaning.
        BitmapCache.getCache(RuntimeEnvironment.getApplication()).evictAll();
        // Robolectric's windows are not visible to their views otherwise; the ad tracks its window.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // The activity is built after the property is set, so its window is created under that
        // setting.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        Locale.setDefault(defaultLocale);
        server.stop();
    }

    private static LorlevikViewBinder binder(Element... elements) {
        // Indexed by Element ordinal, so this order must match the enum's declaration order.
        // Elements left out of a call get no view ID, which is how the refusal test builds binders
        // without a title or main media.
        int[] ids = {R.id.native_ad_title, R.id.native_ad_description, R.id.native_ad_media, R.id.native_ad_icon,
                R.id.native_ad_adchoice, R.id.native_ad_cta};
        LorlevikViewBinder.Builder builder = new LorlevikViewBinder.Builder(R.layout.native_ad);
        for (Element element : elements) {
            builder.setViewId(element, ids[element.ordinal()]);
        }
        return builder.build();
    }

    private static final LorlevikViewBinder FULL = binder(Element.TITLE, Element.DESCRIPTION, Element.MAIN_MEDIA,
            Element.ICON, Element.ADCHOICE, Element.CTA_LABEL);

    private static String response(String asset) {
        // Both impression blocks ask for a 1000 ms delay at a 0.5 pixel ratio; the tests pass 1500
        // ms before they expect an impression. The %s is each block's tracker path.
        String imp = "{'triggerType':0,'viewableDelayMillis':1000,'viewablePixelRatio':'0.5','imptrackers':['https://collector.example%s']}";
        return ("{'noAdImptrackers':['https://collector.example/noad'],'ads':[{'vendorName':'v','type':'1','priority':1,"
                + "'imp':{'lorlevikImp':" + String.format(imp, "/imp") + ",'vendorImp':" + String.format(imp, "/vimp") + "},"
                + "'pkv':{'p':'p1','k':'k1','v':'v1'},'asset':").replace('\'', '"') + asset + "}]}";
    }

    private void servePng(String path) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap encoded as PNG at request time, so every served image decodes to a real
        // bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer(path, 200, "image/png", png.toByteArray());
    }

    private void load(LorlevikViewBinder binder, String body) throws Exception {
        server.answer("/sdk/a/ncr/v1", 200, "application/json", body);
        router = new NativeAdRouter(activity, new MediaId("g", "u"), binder, listener);
        // Null targeting, then a wait for the first listener call, whether it is loaded or a
        // failure.
        router.loadAd(null);
        await(() -> !calls.isEmpty());
    }

    private static void pass(Duration duration) {
        // Advances in 100 ms steps and rounds up: 250 ms runs three steps, 300 ms in all, because
        // the loop goes on while ms is 0, 100 or 200.
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private String logged() {
        StringBuilder events = new StringBuilder();
        // Joins every upload body into one string, so a plain contains check can find an event
        // name in any batch.
        for (AdServer.Request request : server.requests("/ncr/a")) {
            events.append(request.bodyText());
        }
        return events.toString();
    }

    /** The uploaded event of that name: another test's late upload may come first. */
    private JSONObject loggedEvent(String name) throws JSONException {
        // Each upload body is parsed as a JSON array of events keyed by "e". The first match in
        // upload order is returned, so a duplicate from another test could hide a later one.
        for (AdServer.Request upload : server.requests("/ncr/a")) {
            JSONArray batch = new JSONArray(upload.bodyText());
            for (int i = 0; i < batch.length(); i++) {
                if (batch.getJSONObject(i).getString("e").equals(name)) {
                    return batch.getJSONObject(i);
                }
            }
        }
        throw new AssertionError(name + " not logged");
    }

    private void awaitLogged(String... events) throws Exception {
        for (String event : events) {
            // Waits for each name in turn; uploads are batched and arrive over time.
            await(() -> logged().contains("\"e\":\"" + event + "\""));
        }
    }

    private void renderImageAd() throws Exception {
        for (String image : new String[] {"/icon.png", "/main.png", "/adchoice.png"}) {
            servePng(image);
        }
        // All three images are served first, because a missing image fails the render, as a later
        // test shows.
        load(FULL, response(IMAGE_ASSET));
    }

    @Test
    public void imageAdLoadsRendersClicksAndCountsItsImpression() throws Exception {
        renderImageAd();

        assertEquals(LorlevikNativeAdContent.AdType.IMAGE, content.getAdType());
        assertEquals(CDN + "/main.png", content.getMainImageURL());
        assertEquals("Title", ((TextView) adView.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Desc", ((TextView) adView.findViewById(R.id.native_ad_description)).getText().toString());
        assertEquals("Install", ((TextView) adView.findViewById(R.id.native_ad_cta)).getText().toString());
        FrameLayout media = adView.findViewById(R.id.native_ad_media);
        // Images are decoded off the main thread, so each view is polled. The main image is the
        // first child the router adds to the media frame.
        for (ImageView image : new ImageView[] {adView.findViewById(R.id.native_ad_icon),
                adView.findViewById(R.id.native_ad_adchoice), (ImageView) media.getChildAt(0)}) {
            await(() -> image.getDrawable() instanceof BitmapDrawable);
        }

        // Without an activity that resolves ACTION_VIEW for the link, the shadow package manager
        // has nothing to open, so a fake browser is registered for exactly that intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)), browser);
        // A click on the title counts as an ad click and opens the link.
        adView.findViewById(R.id.native_ad_title).performClick();
        assertEquals(Uri.parse(LINK), shadowOf(activity).getNextStartedActivity().getData());

        // 1500 ms covers the 1000 ms viewability delay.
        pass(Duration.ofMillis(1500));
        await(() -> calls.contains("impression"));
        // The list shows the click is reported before the impression, and no failure is reported.
        assertEquals(List.of("loaded", "clicked", "impression"), calls);
        // The impression tracker is checked once it has been reported, while the vendor tracker is
        // awaited because it can arrive later.
        assertEquals(1, server.requests("/imp").size());
        await(() -> server.requests("/vimp").size() == 1);
        // A rendered ad does not fire the no-ad trackers.
        assertTrue(server.requests("/noad").isEmpty());
        awaitLogged("request_lorlevik", "asset_ready", "click", "lorlevik_imp", "vendor_imp");
        JSONObject request = loggedEvent("request_lorlevik");
        // The request event carries the group ID and the pkv p value from the response, and
        // e_title records that the binder has a title view.
        assertEquals("g", request.getString("G"));
        assertEquals("p1", request.getString("p"));
        assertEquals("7", request.getString("protocols"));
        assertTrue(request.getBoolean("e_title"));
    }

    @Test
    public void videoAdLoadsThroughVastPlaysAndSendsItsTrackers() throws Exception {
        // The video player loads its sound icons from these paths, so they are served as images.
        servePng("/sdk/img/a/ncr/sound_on.png");
        servePng("/sdk/img/a/ncr/sound_off.png");
        server.answer("/v.mp4", 200, "video/mp4", "video bytes");
        for (String path : new String[] {"/t/start", "/t/q1", "/t/q2", "/t/q3", "/t/complete"}) {
            server.answer(path, 200, "text/plain", "");
        }
        // Every data source reports 4000 ms, matching the VAST Duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // A device locale that writes a decimal comma; "afio" fills the start tracker's inview ratio.
        Locale.setDefault(Locale.GERMANY);
        // JSONObject.quote escapes the VAST text into a JSON string inside the asset.
        String asset = "{\"title\":\"Video\",\"mode\":\"afio\",\"autoPlay\":true,\"inviewRatio\":\"0.5\",\"outviewRatio\":\"0.5\",\"vasttag\":"
                + JSONObject.quote(VAST) + "}";

        load(FULL, response(asset));

        assertEquals(LorlevikNativeAdContent.AdType.VIDEO, content.getAdType());
        VideoContainerView video = (VideoContainerView) content.getVideoView();
        assertEquals(video, ((FrameLayout) adView.findViewById(R.id.native_ad_media)).getChildAt(0));
        // Six seconds runs past the 4-second end, so every quartile and complete are due.
        pass(Duration.ofSeconds(6));
        for (String path : new String[] {"/t/start", "/t/q1", "/t/q2", "/t/q3", "/t/complete", "/imp", "/vast-imp"}) {
            await(() -> server.requests(path).size() == 1);
        }
        // With a German default locale, the filled ratio is still written with a dot.
        assertEquals("1.0", server.requests("/t/start").get(0).param("ratio"));
        await(() -> calls.contains("impression"));
        awaitLogged("asset_ready", "video_ready", "video_start", "video_first_quartile", "video_complete");
    }

    @Test
    public void secondLoadWhileTheFirstIsInFlightReportsOnlyTheNewAd() throws Exception {
        for (String image : new String[] {"/icon.png", "/main.png", "/adchoice.png"}) {
            servePng(image);
        }
        server.answer("/sdk/a/ncr/v1", 200, "application/json", response(IMAGE_ASSET));
        List<AdRequestTask> requests = new ArrayList<>();
        // The factory records every task it creates, so the test can wait until both requests have
        // finished before it checks the listener.
        NativeAdRequestFactory recording = new NativeAdRequestFactory() {
            @Override
            public AdRequestTask createRequest(Context context, MediaId mediaId, LorlevikViewBinder binder,
                                               LorlevikAdRequestTargeting targeting) {
                AdRequestTask request = super.createRequest(context, mediaId, binder, targeting);
                requests.add(request);
                return request;
            }
        };
        // The full constructor is needed to inject the recording factory; the other collaborators
        // are what the short constructor is expected to build.
        router = new NativeAdRouter(activity, new MediaId("g", "u"), FULL, listener, recording,
                new NativeAdManagerFactory(activity), new AdEventTracker(), LogEventDataProvider.getInstance(activity),
                LogEventRecorder.getInstance(activity), new AdvertisingInfoProvider(), new NativeAdViewHolder(FULL));

        // The cancel interrupts the first request, which can fail a host lookup that the second one shares on the
        // JVM: the host is looked up (and cached) first.
        InetAddress.getByName("sb.ads.example");
        // Two loads back to back: the first request is still in flight when the second starts.
        router.loadAd(null);
        router.loadAd(null);
        await(() -> requests.get(0).getStatus() == AsyncTask.Status.FINISHED
                && requests.get(1).getStatus() == AsyncTask.Status.FINISHED);

        // Only one load is reported, so the first request's result or cancellation does not reach
        // the listener.
        assertEquals(List.of("loaded"), calls);
    }

    @Test
    public void refusedLoadsReportTheirErrorWithoutARequest() throws Exception {
        // Each refusal below is reported during the call itself, before any network request.
        router = new NativeAdRouter(activity, new MediaId("g", "u"), FULL, listener);
        LorlevikAdRequestTargeting childDirected = new LorlevikAdRequestTargeting();
        childDirected.setIsChildDirectedTreatmentRequired(true);
        // Child-directed targeting is refused with NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY.
        router.loadAd(childDirected);
        // A binder with main media but no title is refused for the title. The next one has a title
        // but no media and is refused for the media.
        new NativeAdRouter(activity, new MediaId("g", "u"), binder(Element.MAIN_MEDIA), listener).loadAd(null);
        new NativeAdRouter(activity, new MediaId("g", "u"), binder(Element.TITLE), listener).loadAd(null);
        // createView on a router that has loaded nothing reports NOT_READY through
        // onFailedToRender.
        router.createView(parent);

        assertEquals(List.of(
                "failedToLoad NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY " + ErrorMessage.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY.getMessage(),
                "failedToLoad BAD_REQUEST " + ErrorMessage.NATIVE_AD_NOT_SET_TITLE.getMessage(),
                "failedToLoad BAD_REQUEST " + ErrorMessage.NATIVE_AD_NOT_SET_MAINMEDIA.getMessage(),
                "failedToRender NOT_READY"), calls);
        // None of the refusals reached the ad endpoint.
        assertTrue(server.requests("/sdk/a/ncr/v1").isEmpty());
    }

    @Test
    public void failedRequestsAndResponsesWithoutAnAdReportTheirErrors() throws Exception {
        // The five cases share one endpoint and the calls list, so each is awaited before the next
        // answer replaces the last. A 204 with no body counts as NO_ADS, with the internal-error
        // message.
        server.answer("/sdk/a/ncr/v1", 204, null, "");
        new NativeAdRouter(activity, new MediaId("g", "u"), FULL, listener).loadAd(null);
        await(() -> calls.size() == 1);
        // A 400 reports BAD_REQUEST, carrying the text of the server's messages field as the error
        // message.
        server.answer("/sdk/a/ncr/v1", 400, "application/json", "{\"messages\":\"bad unit\"}");
        new NativeAdRouter(activity, new MediaId("g", "u"), FULL, listener).loadAd(null);
        await(() -> calls.size() == 2);
        NativeAdRequestFactory offline = new NativeAdRequestFactory() {
            @Override
            public AdRequestTask createRequest(Context context, MediaId mediaId, LorlevikViewBinder binder,
                                               LorlevikAdRequestTargeting targeting) {
                // Sends the request to a host that cannot be resolved, which is reported as
                // NOT_CONNECTED_TO_INTERNET.
                return buildRequest(context, new HttpRequest.HttpRequestBuilder("https://unknown-host.example/").build(), mediaId, targeting);
            }
        };
        new NativeAdRouter(activity, new MediaId("g", "u"), FULL, listener, offline, new NativeAdManagerFactory(activity),
                new AdEventTracker(), LogEventDataProvider.getInstance(activity), LogEventRecorder.getInstance(activity),
                new AdvertisingInfoProvider(), new NativeAdViewHolder(FULL)).loadAd(null);
        await(() -> calls.size() == 3);
        // A response with no-ad trackers but no ads gives NO_ADS and requests the no-ad tracker.
        load(FULL, "{\"noAdImptrackers\":[\"https://collector.example/noad\"]}");
        await(() -> calls.size() == 4);
        // An empty ads array is reported as WRONG_CONFIGURATION, not NO_ADS.
        load(FULL, "{\"ads\":[]}");
        await(() -> calls.size() == 5);

        assertEquals(List.of(
                "failedToLoad NO_ADS " + ErrorMessage.INTERNAL_ERROR.getMessage(),
                "failedToLoad BAD_REQUEST bad unit",
                "failedToLoad NOT_CONNECTED_TO_INTERNET " + ErrorMessage.NOT_CONNECTED_TO_INTERNET.getMessage(),
                "failedToLoad NO_ADS " + ErrorMessage.NO_ADS.getMessage(),
                "failedToLoad WRONG_CONFIGURATION " + ErrorMessage.INTERNAL_ERROR.getMessage()), calls);
        await(() -> server.requests("/noad").size() == 1);
        awaitLogged("failed_request", "nofill", "failed_make_ad_config");
    }

    @Test
    public void imageThatFailsAfterRenderReportsFailedToRender() throws Exception {
        servePng("/icon.png");
        servePng("/adchoice.png");
        // Only the main image is missing. The ad is reported loaded, then fails to render once
        // that image fails.
        load(FULL, response(IMAGE_ASSET.replace("/main.png", "/missing.png")));
        await(() -> calls.size() == 2);

        assertEquals(List.of("loaded", "failedToRender LOAD_FAILED"), calls);
        // The failed render requests the no-ad tracker.
        await(() -> server.requests("/noad").size() == 1);
        // After more than the viewability delay, no impression is sent for the ad that failed to
        // render.
        pass(Duration.ofMillis(1500));
        assertTrue(server.requests("/imp").isEmpty());
        awaitLogged("static_image_load_failed", "nofill");
    }

    @Test
    public void destroyStopsTheTrackersAndReleasesTheAd() throws Exception {
        renderImageAd();
        ImageView main = (ImageView) ((FrameLayout) adView.findViewById(R.id.native_ad_media)).getChildAt(0);
        await(() -> main.getDrawable() instanceof BitmapDrawable);

        // Destroying before 1000 ms of viewability means the impression timer is expected not to
        // fire.
        router.destroy();
        pass(Duration.ofMillis(1500));
        // The real-time pause gives any tracker request already sent on another thread time to
        // reach the server, so the empty check below has meaning.
        Thread.sleep(200);

        assertTrue(server.requests("/imp").isEmpty());
        // Destroying also removes the main image's bitmap from the shared cache.
        assertNull(BitmapCache.getCache(activity).get(CDN + "/main.png"));
        // A destroyed router returns no view and reports NOT_READY, as an unloaded one does.
        assertNull(router.createView(parent));
        assertEquals(List.of("loaded", "failedToRender NOT_READY"), calls);
        awaitLogged("destroy");
    }

    @Test
    public void bitmapCacheLimitCountsTheBitmapsBytes() {
        // The cache's size limit counts bytes, not entries, so two large bitmaps are enough to
        // exceed it.
        LruCache<String, Bitmap> cache = BitmapCache.getCache(activity);
        // Each bitmap takes a little over half of the limit, so the second evicts the first.
        int side = (int) Math.sqrt(cache.maxSize() / 2 / 4) + 1;
        cache.put("first", Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
        cache.put("second", Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));

        assertNull(cache.get("first"));
        assertNotNull(cache.get("second"));
    }

    @Test
    public void clearedObserverStaysSilentWhenItsViewIsAttachedAgain() {
        View view = new View(activity);
        // The view is attached and sized before the observer is built, so the observer starts on a
        // visible view.
        parent.addView(view, new FrameLayout.LayoutParams(100, 100));
        List<ViewabilityObserver.ViewState> states = new ArrayList<>();
        ViewabilityObserver observer = new ViewabilityObserver(view,
                new ViewabilityObserver.ViewabilityThresholds(0.5f, 0.5f), states::add);

        // Clearing comes before the detach and reattach, so attaching again must not restart the
        // observer.
        observer.clear();
        parent.removeView(view);
        parent.addView(view);
        // 300 ms of looper time lets any check the reattach might schedule run before the
        // assertion.
        pass(Duration.ofMillis(300));

        assertTrue(states.isEmpty());
    }
}
