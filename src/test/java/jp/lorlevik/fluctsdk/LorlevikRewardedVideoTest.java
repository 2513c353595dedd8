/*
 * Tests LorlevikRewardedVideo end to end against a local AdServer. Each test serves a JSON
 * delivery config of creatives, loads a unit, and checks three things: the listener events, the
 * requests the server saw, and the event log uploaded to /rv/a. The static builders and players
 * are public so other tests can reuse the same fixtures. Every listener that rewardedVideo()
 * installs appends to the shared events list. loadAndWait clears that list before each load so
 * assertions see only that load's callbacks.
 */
package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;
import jp.lorlevik.fluctsdk.rewardedvideo.RewardedVideoController;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.mediation.LorlevikRewardedVideoMaio;
import jp.maio.sdk.android.MaioAds;
import localserver.AdServer;

/**
 * The rewarded video of one unit: its delivery config from the server stand-in, the waterfall of
 * custom events, and the errors of the request and the config.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LorlevikRewardedVideoTest {
    /**
     * The tests count the downloads of this URL under the path /v1.mp4, and
     * registerDownloadedVideo derives the cached file from it.
     */
    public static final String VIDEO_URL = "https://cdn.sdk-assets.example/v1.mp4";
    /**
     * playToEndAndClose finds the player by this fragment tag, and tests assert that the tag is
     * gone after a close.
     */
    static final String FRAGMENT_TAG = "jp.lorlevik.LorlevikFullscreenVideoFragment";

    private AdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    /** An inline VAST ad of a 2 s video of the given type, with its trackers on collector.example. */
    public static String vast(String videoType) {
        // The MediaFile type is the only varying part: the waterfall test passes video/x-flv to
        // get an unplayable creative. [ERRORCODE] is the VAST macro for the error code in the
        // Error URL.
        return "<VAST version=\"3.0\"><Ad><InLine><Impression>https://collector.example/imp</Impression>"
                + "<Error>https://collector.example/err?c=[ERRORCODE]</Error><Creatives><Creative><Linear>"
                + "<Duration>00:00:02</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">https://collector.example/start</Tracking>"
                + "<Tracking event=\"complete\">https://collector.example/complete</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"" + videoType + "\" width=\"640\" height=\"360\">"
                + VIDEO_URL + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    public static JSONObject lorlevikCreative(int priority, String videoType) throws JSONException {
        // The group and unit ids sit in the creative's data, next to the VAST xml.
        return creative("LorlevikRewardedVideoLorlevik", priority, "VAST",
                new JSONObject().put("group_id", "vg").put("unit_id", "vu").put("xml", vast(videoType)));
    }

    static JSONObject creative(String className, int priority, String type, JSONObject data) throws JSONException {
        // load_order is always set equal to priority. The imp_url and the p/k/v triple are the
        // same for every creative.
        return new JSONObject().put("class_name", className).put("priority", priority).put("load_order", priority)
                .put("type", type).put("imp_url", "https://ads.example/imp")
                .put("pkv", new JSONObject().put("p", "P").put("k", "K").put("v", "V")).put("data", data);
    }

    /** The server stand-in answers the rewarded config request, the video and the event log. */
    public static void serve(AdServer server, JSONObject... creatives) {
        // A later serve() must replace these answers, because the second and third tests change
        // the config mid-test and the next load sees the new one.
        server.answer("/sdk/a/rv/", 200, "application/json", "{\"ignore_local_settings\":false,"
                + "\"opportunity_based\":false,\"creatives\":" + new JSONArray(List.of(creatives)) + "}");
        // The 2048 zero bytes are never decoded, because the player is shadowed;
        // registerDownloadedVideo supplies the duration instead.
        server.answer("/v1.mp4", 200, "video/mp4", new byte[2048]);
        // The event-log upload gets an empty 200, and loggedEvents later reads the bodies of these
        // uploads.
        server.answer("/rv/a", 200, "application/json", "");
    }

    /** Lets MediaPlayer open the downloaded video: 2 s long. */
    public static void registerDownloadedVideo(Activity activity) {
        // The media info is keyed by the cached file's path, which is where the player opens the
        // video. It gives 2000 ms of duration and no preparation delay.
        String path = new CacheService(activity).getPath(VIDEO_URL);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Attaches the player, plays the video to its end and taps the close button. */
    public static void playToEndAndClose(Activity activity) {
        // Thirty 100 ms steps move the main-looper clock 3 s, past the 2 s video. Small steps let
        // each timed callback run in order instead of all at once.
        for (int ms = 0; ms < 3000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // An androidx activity gets the player in its support fragment manager, and any other
        // activity gets it in the framework one, so the lookup must match.
        ViewGroup player = (ViewGroup) (activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG).getView()
                : activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG).getView());
        // Child 1 of the player view is taken as the close button. performClick returns true only
        // if a click listener ran.
        assertTrue(player.getChildAt(1).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The event names of the uploaded rewarded event log, in order. */
    public static List<String> loggedEvents(AdServer server) {
        List<String> names = new ArrayList<>();
        try {
            // Each upload body is a JSON array of events. For example,
            // {"e":"failed_ready","adnw":"Maio","ec":7} becomes "failed_ready Maio 7", and an
            // event without adnw or ec keeps only its name.
            for (AdServer.Request request : server.requests("/rv/a")) {
                JSONArray batch = new JSONArray(request.bodyText());
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject event = batch.getJSONObject(i);
                    names.add(event.getString("e") + (event.has("adnw") ? " " + event.getString("adnw") : "")
                            + (event.has("ec") ? " " + event.getInt("ec") : ""));
                }
            }
        } catch (JSONException e) {
            // A body that is not valid JSON fails the test as an assertion, not as an error.
            throw new AssertionError(e);
        }
        return names;
    }

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the Play services package installed, advertising-info lookups get an answer during
        // loads.
        AdRequestTest.installPlayServices(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LorlevikRewardedVideo rewardedVideo(String unitId) {
        return rewardedVideo(unitId, activity);
    }

    private LorlevikRewardedVideo rewardedVideo(String unitId, Activity activity) {
        // Every unit shares group "g" and default settings, and only the unit id differs between
        // tests.
        LorlevikRewardedVideo video = LorlevikRewardedVideo.getInstance("g", unitId, activity,
                new LorlevikRewardedVideoSettings.Builder().build());
        video.setListener(new LorlevikRewardedVideo.Listener() {
            public void onLoaded(String groupId, String id) { events.add("loaded"); }
            public void onFailedToLoad(String groupId, String id, LorlevikErrorCode errorCode) { events.add("failedToLoad " + errorCode); }
            public void onFailedToPlay(String groupId, String id, LorlevikErrorCode errorCode) { events.add("failedToPlay " + errorCode); }
            public void onShouldReward(String groupId, String id) { events.add("reward"); }
            public void onClosed(String groupId, String id) { events.add("closed"); }
            public void onStarted(String groupId, String id) { events.add("started"); }
            public void onOpened(String groupId, String id) { events.add("opened"); }
        });
        return video;
    }

    private void loadAndWait(LorlevikRewardedVideo video, LorlevikAdRequestTargeting targeting) throws Exception {
        events.clear();
        video.loadAd(targeting);
        // The wait ends at the first callback, so a later second callback would not be awaited.
        AdRequestTest.await(() -> !events.isEmpty());
    }

    /** The unit's weak hold on its activity, which the garbage collector would clear. */
    private static WeakReference<?> activityRef(LorlevikRewardedVideo video) throws Exception {
        // Two reflection hops reach the controller's weak activity reference; clearing it makes
        // the unit behave as if its activity had been collected.
        Field controller = LorlevikRewardedVideo.class.getDeclaredField("controller");
        controller.setAccessible(true);
        Field ref = RewardedVideoController.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        return (WeakReference<?>) ref.get(controller.get(video));
    }

    @Test
    public void waterfallMovesPastMaioAndAnUnplayableVastToTheNextCreative() throws Exception {
        // The maio stand-in's init fails: each zone reports it and the waterfall goes on at once.
        serve(server,
                lorlevikCreative(4, "video/mp4"),
                creative("LorlevikRewardedVideoMaio", 1, "ADNW", new JSONObject().put("media_id", "m").put("zone_id", "z")),
                creative("LorlevikRewardedVideoMaio", 2, "ADNW", new JSONObject().put("media_id", "m").put("zone_id", "z2")),
                lorlevikCreative(3, "video/x-flv"));
        LorlevikRewardedVideo video = rewardedVideo("waterfall");

        // The two maio zones and the flv creative must each fail before the mp4 creative loads,
        // and the log checked below records each step.
        loadAndWait(video, null);

        assertEquals(List.of("loaded"), events);
        assertTrue(video.isAdLoaded());
        // Both VAST creatives point at the same video URL, yet it was downloaded once.
        assertEquals(1, server.requests("/v1.mp4").size());
        // Waits for all four: an earlier test's late upload may bring one of them first.
        List<String> expected = List.of("failed_ready Maio 7", "failed_ready lorlevik 7", "vast_parse_error lorlevik",
                "ready lorlevik");
        AdRequestTest.await(() -> loggedEvents(server).containsAll(expected));
    }

    @Test
    public void aLoadRunsOneRequestAtATimeAndFailsWhenTheActivityIsGone() throws Exception {
        serve(server, creative("LorlevikRewardedVideoMaio", 1, "ADNW", new JSONObject().put("media_id", "m").put("zone_id", "z")));
        LorlevikRewardedVideo video = rewardedVideo("state");
        // With its activity gone, the load fails with ILLEGAL_STATE.
        activityRef(video).clear();
        loadAndWait(video, null);
        assertEquals(List.of("failedToLoad ILLEGAL_STATE"), events);

        // With an activity again the unit loads; a second load while the request runs is ignored.
        serve(server, lorlevikCreative(1, "video/mp4"));
        video = rewardedVideo("state");
        video.loadAd(null);
        loadAndWait(video, null);
        assertEquals(List.of("loaded"), events);
        // Across the three loads the server saw two config requests in all.
        assertEquals(2, server.requests("/sdk/a/rv/").size());
    }

    @Test
    public void maioRewardsOnlyAViewPlayedToItsEnd() throws Exception {
        // The custom event is built directly for zone z9, so the test can call the SDK listener it
        // registers without a waterfall.
        LorlevikRewardedVideoMaio maio = new LorlevikRewardedVideoMaio(Map.of("media_id", "m", "zone_id", "z9"), activity,
                false, false, new LorlevikRewardedVideoCustomEvent.Listener() {
                    public void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent) { events.add("reward"); }
                    public void onLoaded(FullscreenVideoCustomEvent customEvent) { }
                    public void onFailedToLoad(FullscreenVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String errorMessage) { }
                    public void onOpened(FullscreenVideoCustomEvent customEvent) { }
                    public void onStarted(FullscreenVideoCustomEvent customEvent) { }
                    public void onClosed(FullscreenVideoCustomEvent customEvent) { }
                    public void onFailedToPlay(FullscreenVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String errorDetails) { }
                    public void onClicked(FullscreenVideoCustomEvent customEvent) { }
                }, null);
        // The load hands the SDK its listener; the stand-in's init then fails.
        maio.load(Map.of(), activity);
        shadowOf(Looper.getMainLooper()).idle();

        // A view skipped after 5 of 30 s, then one played to its end.
        MaioAds.listener.onFinishedAd(5, true, 30, "z9");
        MaioAds.listener.onFinishedAd(30, false, 30, "z9");

        assertEquals(List.of("reward"), events);
    }

    @Test
    public void requestAndConfigErrorsAndChildDirectedRequestsFailTheLoad() throws Exception {
        LorlevikRewardedVideo video = rewardedVideo("errors");

        // A 204 config answer means no ads, so the load fails with NO_ADS.
        server.answer("/sdk/a/rv/", 204, "application/json", "");
        loadAndWait(video, null);
        assertEquals(List.of("failedToLoad NO_ADS"), events);

        // A network the app has no custom event for is skipped, which leaves none.
        serve(server, creative("LorlevikRewardedVideoUnityAds", 1, "ADNW", new JSONObject().put("game_id", "1")));
        loadAndWait(video, null);
        assertEquals(List.of("failedToLoad WRONG_CONFIGURATION"), events);
        assertFalse(video.isAdLoaded());
        events.clear();
        // Show fails at once with NOT_READY, so no await is needed.
        video.show();
        assertEquals(List.of("failedToPlay NOT_READY"), events);

        serve(server, lorlevikCreative(1, "video/mp4"),
                creative("LorlevikRewardedVideoMaio", 2, "ADNW", new JSONObject().put("media_id", "m").put("zone_id", "z")));
        LorlevikAdRequestTargeting childDirected = new LorlevikAdRequestTargeting();
        childDirected.setIsChildDirectedTreatmentRequired(true);
        // The child-directed load fails with NO_ADS even though the config lists two creatives.
        loadAndWait(video, childDirected);
        assertEquals(List.of("failedToLoad NO_ADS"), events);
        // Index 2 is this test's third config request, the child-directed one.
        assertEquals("true", server.requests("/sdk/a/rv/").get(2).param("child"));
        // No video was downloaded, because neither creative got as far as loading.
        assertEquals(0, server.requests("/v1.mp4").size());
        // Both creatives log failed_ready with code 13, unlike the code 7 of the waterfall test.
        AdRequestTest.await(() -> loggedEvents(server).containsAll(List.of("failed_ready Maio 13", "failed_ready lorlevik 13")));
        assertNull(activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG));
    }

    @Test
    public void showPlaysTheVideoFullScreenAndRewards() throws Exception {
        serve(server, lorlevikCreative(1, "video/mp4"));
        LorlevikRewardedVideo video = rewardedVideo("show");
        loadAndWait(video, null);
        // The media info is registered only after the load, once the cache path holds the
        // downloaded video.
        registerDownloadedVideo(activity);
        events.clear();

        video.show();
        playToEndAndClose(activity);

        assertEquals(List.of("opened", "started", "reward", "closed"), events);
        assertNull(activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG));
        // The ad is spent: a second show is refused.
        events.clear();
        video.show();
        assertEquals(List.of("failedToPlay NOT_READY"), events);
        // The VAST trackers, each once.
        AdRequestTest.await(() -> server.requests("/imp").size() + server.requests("/start").size()
                + server.requests("/complete").size() == 3);
        assertEquals(1, server.requests("/complete").size());
    }

    @Test
    public void anAndroidxActivityGetsTheAndroidxPlayerUnlessItPausedSinceTheLoad() throws Exception {
        serve(server, lorlevikCreative(1, "video/mp4"));
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        LorlevikRewardedVideo video = rewardedVideo("androidx", controller.get());
        loadAndWait(video, null);
        controller.pause();
        events.clear();
        video.show();
        // The activity paused after the load, so show refuses with UNSUPPORTED_OPERATION and opens
        // nothing.
        assertEquals(List.of("failedToPlay UNSUPPORTED_OPERATION"), events);

        controller.resume();
        // After resuming, a fresh load makes the androidx player usable, and it is found in the
        // support fragment manager.
        loadAndWait(video, null);
        registerDownloadedVideo(controller.get());
        events.clear();
        video.show();
        playToEndAndClose(controller.get());
        assertEquals(List.of("opened", "started", "reward", "closed"), events);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG));
    }
}
