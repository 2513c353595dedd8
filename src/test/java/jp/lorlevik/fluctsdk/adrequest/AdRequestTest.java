/*
 * Tests the ad-request layer against a local AdServer: the rewarded and native request factories,
 * HttpClient, the mapping of errors to codes, and ImageLoader. Each request task runs on
 * AsyncTask's thread pool and reports to an Outcome. await() polls that Outcome while idling the
 * main looper so work posted there can run. The public static helpers await, sent and
 * installPlayServices are reused by the other SDK tests.
 */
package jp.lorlevik.fluctsdk.adrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.core.LorlevikErrorMapper;
import jp.lorlevik.fluctsdk.shared.MediaId;
import localserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server, and tearDown stops it.
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the posted main-thread work until the condition holds, for a few seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // There are at most 500 rounds of a 10 ms sleep and a main-looper idle, about 5 s plus the
        // idle time. The condition is checked before each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The final check gives a failure the "timed out" message when the condition never held.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first request to the path whose body or query holds the text, or null: another test's late one may come first. */
    public static AdServer.Request sent(AdServer server, String path, String text) {
        // Matching on body or query text picks this test's request even when an unrelated one
        // reached the path first.
        for (AdServer.Request request : server.requests(path)) {
            if (request.bodyText().contains(text) || String.valueOf(request.query).contains(text)) {
                return request;
            }
        }
        return null;
    }

    /** What the task's callback got. */
    static class Outcome implements AdRequestTask.AdRequestCallback {
        /**
         * The callback fills these fields, and await polls done, so any one result ends the wait.
         */
        AdResponse success;
        AdResponse errorResponse;
        Exception error;
        AdRequestTask.AdvertisingInfoHolder holder;
        boolean done;

        @Override
        public void onSuccess(AdResponse response, AdRequestTask.AdvertisingInfoHolder info) {
            success = response;
            holder = info;
            done = true;
        }

        @Override
        public void onError(AdResponse response, Exception error, AdRequestTask.AdvertisingInfoHolder info) {
            errorResponse = response;
            this.error = error;
            holder = info;
            done = true;
        }
    }

    private Outcome run(AdRequestTask task) throws InterruptedException {
        Outcome outcome = new Outcome();
        task.setCallback(outcome);
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default serial
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> outcome.done);
        return outcome;
    }

    /** Play services' stand-in answers only when its package is on the device. */
    public static void installPlayServices(Context context) {
        // Only the package name and its ApplicationInfo are set, which is enough for the shadow
        // package manager to list the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static LorlevikAdRequestTargeting targeting(boolean childDirected) {
        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
        targeting.setIsChildDirectedTreatmentRequired(childDirected);
        targeting.setIsUnderAgeOfConsent(true);
        targeting.setMaxAdContentRating(MaxAdContentRating.LESS_THAN_THIRTEEN);
        targeting.setAge(24);
        // GregorianCalendar months are zero-based, so 4 is the fifth month, which the request
        // sends as 05.
        targeting.setBirthday(new GregorianCalendar(2001, 4, 6).getTime());
        targeting.setGender(LorlevikAdRequestTargeting.LorlevikGender.FEMALE);
        return targeting;
    }

    @Test
    public void rewardedConfigRequestCarriesDeviceAppTargetingAndAdvertisingId() throws Exception {
        installPlayServices(context);
        server.answer("/sdk/a/rv/", 200, "application/json", "{\"creatives\":[]}");

        // This targeting is not child-directed, so the request carries the user fields and the
        // advertising id.
        Outcome outcome = run(new VideoRequestFactory().createRequest(context, new MediaId("g1", "u1"), targeting(false)));

        assertEquals("{\"creatives\":[]}", outcome.success.getBody());
        AdServer.Request request = server.requests("/sdk/a/rv/").get(0);
        assertEquals("sh.ads.example", request.host);
        assertEquals("g1", request.param("G"));
        assertEquals("u1", request.param("u"));
        assertEquals("Android", request.param("os"));
        assertEquals("7.4.3", request.param("sv"));
        assertEquals(context.getPackageName(), request.param("bundle"));
        assertEquals("3,6", request.param("protocols"));
        assertNotNull(request.param("devicew"));
        assertEquals("1", request.param("adcount"));
        assertTrue(request.param("mimes").contains("video/mp4"));
        assertTrue(request.param("asc").endsWith("gb"));
        assertNotNull(request.headers.get("User-agent"));
        assertEquals("24", request.param("age"));
        assertEquals("2001-05-06", request.param("birthday"));
        // FEMALE is sent as "2".
        assertEquals("2", request.param("gender"));
        assertEquals(MaxAdContentRating.LESS_THAN_THIRTEEN.label, request.param("rate"));
        assertEquals("false", request.param("child"));
        assertEquals("true", request.param("underage"));
        String adId = outcome.holder.getAdvertisingInfo().getAdvertisingId();
        // The request's ifa equals the advertising id the task passed to the callback, and lmt is
        // sent as "0".
        assertEquals(adId, request.param("ifa"));
        assertEquals("0", request.param("lmt"));
    }

    @Test
    public void childDirectedRequestSendsNoAdvertisingIdNorUserData() throws Exception {
        installPlayServices(context);
        server.answer("/sdk/a/rv/", 200, "application/json", "{}");

        Outcome outcome = run(new VideoRequestFactory().createRequest(context, new MediaId("g1", "u1"), targeting(true)));

        // With child-directed treatment, the callback gets no advertising info at all.
        assertNull(outcome.holder.getAdvertisingInfo());
        AdServer.Request request = server.requests("/sdk/a/rv/").get(0);
        assertEquals("true", request.param("child"));
        assertEquals(MaxAdContentRating.LESS_THAN_THIRTEEN.label, request.param("rate"));
        // None of the five user and advertising fields appear in a child-directed request.
        for (String name : new String[] {"ifa", "lmt", "age", "birthday", "gender"}) {
            assertNull(name, request.param(name));
        }
    }

    @Test
    public void errorStatusesAndUnknownHostMapToErrorCodes() throws Exception {
        // A 204 answer with no content type still yields an error response, which maps to NO_ADS.
        server.answer("/sdk/a/rv/", 204, null, "");
        Outcome noAds = run(new VideoRequestFactory().createRequest(context, new MediaId("g", "u"), null));
        assertEquals(LorlevikErrorCode.NO_ADS, LorlevikErrorMapper.toErrorCode(noAds.errorResponse, noAds.error));
        // Without Play services the request still goes out, with no advertising id.
        assertNull(server.requests("/sdk/a/rv/").get(0).param("ifa"));

        server.answer("/sdk/a/rv/", 400, "application/json", "{\"messages\":\"bad unit\"}");
        Outcome bad = run(new VideoRequestFactory().createRequest(context, new MediaId("g", "u"), null));
        // A 400 answer maps to BAD_REQUEST, and the error response keeps the server's body.
        assertEquals(LorlevikErrorCode.BAD_REQUEST, LorlevikErrorMapper.toErrorCode(bad.errorResponse, bad.error));
        assertEquals("{\"messages\":\"bad unit\"}", bad.errorResponse.getBody());

        // Overriding getBaseUrl points the request at a host that cannot resolve, so no response
        // exists.
        VideoRequestFactory offline = new VideoRequestFactory() {
            @NonNull
            @Override
            protected String getBaseUrl() {
                return "https://unknown-host.example/sdk/a/rv/";
            }
        };
        Outcome down = run(offline.createRequest(context, new MediaId("g", "u"), null));
        assertNull(down.errorResponse);
        assertTrue(down.error instanceof UnknownHostException);
        // With no response and an UnknownHostException, the mapper gives
        // NOT_CONNECTED_TO_INTERNET.
        assertEquals(LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET, LorlevikErrorMapper.toErrorCode(down.errorResponse, down.error));
    }

    @Test
    public void nativeRequestTellsTheBindersElements() throws Exception {
        server.answer("/sdk/a/ncr/v1", 200, "application/json", "{\"ads\":[]}");
        // The binder has three elements, so three e_ flags are true and the rest false; CTA_LABEL
        // is sent as e_buttonLabel.
        LorlevikViewBinder binder = new LorlevikViewBinder() {
            @Override
            public boolean hasElement(@NonNull Element element) {
                return element == Element.TITLE || element == Element.MAIN_MEDIA || element == Element.CTA_LABEL;
            }
        };

        Outcome outcome = run(new NativeAdRequestFactory().createRequest(context, new MediaId("g2", "u2"), binder, null));

        assertEquals("{\"ads\":[]}", outcome.success.getBody());
        AdServer.Request request = server.requests("/sdk/a/ncr/v1").get(0);
        assertEquals("sb.ads.example", request.host);
        assertEquals("7", request.param("protocols"));
        assertEquals("", request.param("ncr_adv"));
        assertEquals("true", request.param("e_title"));
        assertEquals("true", request.param("e_mainMedia"));
        assertEquals("true", request.param("e_buttonLabel"));
        assertEquals("false", request.param("e_icon"));
        assertEquals("false", request.param("e_adchoice"));
        assertEquals("false", request.param("e_advertiserName"));
        assertEquals("false", request.param("child"));
        assertEquals("false", request.param("underage"));
        assertEquals("g2", request.param("G"));
    }

    @Test
    public void httpClientPostsBodyAndHeadersAndReadsErrorBodies() throws Exception {
        server.answer("/ncr/a", 200, "application/json", "ok");
        // A POST with a JSON header and body; sent() below finds it by that body text.
        HttpRequest post = new HttpRequest.HttpRequestBuilder("https://collector.example/ncr/a")
                .setMethod(HttpMethod.POST)
                .addHeader("Content-Type", "application/json")
                .setBody("[{\"event\":1}]")
                .build();

        AdResponse response = new HttpClient().execute(post);

        assertEquals(200, response.getStatusCode());
        assertEquals("ok", response.getBody());
        // The response keeps the request it answered.
        assertEquals(post, response.getRequest());
        AdServer.Request sent = sent(server, "/ncr/a", "[{\"event\":1}]");
        assertEquals("POST", sent.method);
        assertEquals("application/json", sent.headers.get("Content-type").get(0));

        server.answer("/missing", 404, "text/plain", "not here");
        // The server decodes the param back to "a b&c", so the space and the ampersand were
        // encoded. With no setMethod call the request goes out as GET.
        AdResponse missing = new HttpClient().execute(new HttpRequest.HttpRequestBuilder("https://ads.example/missing")
                .addParam("q", "a b&c").build());
        assertEquals(404, missing.getStatusCode());
        assertEquals("not here", missing.getBody());
        AdServer.Request get = server.requests("/missing").get(0);
        assertEquals("GET", get.method);
        assertEquals("a b&c", get.param("q"));
    }

    private void serveSoundOnPng() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG lets the loader decode a bitmap to put in the cache.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/sdk/img/a/ncr/sound_on.png", 200, "image/png", png.toByteArray());
    }

    /** A callback that adds each result, the cache or the error, to the list. */
    private static ImageLoader.ImageLoadCallback recordInto(List<Object> results) {
        return new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(LruCache<String, Bitmap> loaded) {
                results.add(loaded);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        };
    }

    @Test
    public void imageLoaderFillsTheCacheAndAnswersHitsAtOnce() throws Exception {
        serveSoundOnPng();
        String url = "https://cdn.sdk-assets.example/sdk/img/a/ncr/sound_on.png";
        // The cache's maximum size is 10, and by default each entry counts as 1.
        LruCache<String, Bitmap> cache = new LruCache<>(10);
        List<Object> results = new ArrayList<>();
        ImageLoader.ImageLoadCallback callback = recordInto(results);
        ImageLoader loader = new ImageLoader();

        loader.load(url, cache, callback);
        // The first load of a URL is asynchronous, and the callback receives the cache it filled.
        await(() -> results.size() == 1);
        assertEquals(cache, results.get(0));
        assertNotNull(cache.get(url));

        // The cached URL is answered without waiting: the result count is 2 right away and the
        // server saw one download.
        loader.load(url, cache, callback);
        assertEquals(2, results.size());
        assertEquals(1, server.requests("/sdk/img/a/ncr/sound_on.png").size());

        // A path the server was not told to answer ends in an ImageLoadException and adds no cache
        // entry.
        loader.load("https://cdn.sdk-assets.example/sdk/img/a/ncr/none.png", cache, callback);
        await(() -> results.size() == 3);
        assertTrue(results.get(2) instanceof ImageLoader.ImageLoadException);
        assertNull(cache.get("https://cdn.sdk-assets.example/sdk/img/a/ncr/none.png"));
    }

    @Test
    public void imageLoaderCancelsTheNewerLoadAfterAnOlderOneFinished() throws Exception {
        serveSoundOnPng();
        CountDownLatch caching = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        // Holds the newer load in the cache for three seconds, or until cancel() interrupts it.
        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                caching.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    interrupted.set(true);
                }
                return 1;
            }
        };
        List<Object> results = new ArrayList<>();
        ImageLoader.ImageLoadCallback callback = recordInto(results);
        ImageLoader loader = new ImageLoader();

        loader.load("https://cdn.sdk-assets.example/sdk/img/a/ncr/none.png", cache, callback);
        // The older load fails fast and gives the first result, while the newer one blocks inside
        // sizeOf.
        loader.load("https://cdn.sdk-assets.example/sdk/img/a/ncr/sound_on.png", cache, callback);
        await(() -> results.size() == 1 && caching.getCount() == 0);
        // cancel() comes after the older load finished and while the newer one is caching. The
        // wait then ends on an interrupt or on a second result.
        loader.cancel();
        await(() -> interrupted.get() || results.size() == 2);

        // Only the older load's error was reported, so the cancelled newer load gave no callback.
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof ImageLoader.ImageLoadException);
    }
}
