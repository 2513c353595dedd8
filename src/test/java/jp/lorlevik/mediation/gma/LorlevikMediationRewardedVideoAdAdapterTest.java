/*
 * Drives the Google Mobile Ads rewarded adapter the way the mediation SDK does, with one list
 * collecting the initialize, load and show callbacks in order. setUp starts a local AdServer,
 * builds an Activity and installs Play services before every test. The load callback keeps the
 * loaded ad and returns adCallback, so events raised during show land in the same list after
 * loaded. One test covers accepted and rejected initialize inputs; the other loads with bad and
 * then good parameters, plays the ad to the end, and checks both the callbacks and the events
 * logged to the server.
 */
package jp.lorlevik.mediation.gma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoTest;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;
import localserver.AdServer;

/**
 * The rewarded adapter driven as Google Mobile Ads drives it: made by class name, initialized,
 * asked to load, then to show.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LorlevikMediationRewardedVideoAdAdapterTest {
    private AdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    /**
     * Set by loadCallback.onSuccess; the test later calls showAd on it.
     */
    private MediationRewardedAd loadedAd;

    private final MediationRewardedAdCallback adCallback = new MediationRewardedAdCallback() {
        public void onUserEarnedReward(RewardItem reward) { events.add("reward"); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdFailedToShow(String error) { events.add("failedToShow " + error); }
    };

    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback =
            new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                // The callback returned here is the one the adapter uses for opened, reward and
                // closed events.
                public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                    events.add("loaded");
                    loadedAd = ad;
                    return adCallback;
                }

                public void onFailure(String error) { events.add("failedToLoad " + error); }
            };

    private final InitializationCompleteCallback initCallback = new InitializationCompleteCallback() {
        public void onInitializationSucceeded() { events.add("initialized"); }
        public void onInitializationFailed(String error) { events.add("notInitialized " + error); }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdRequestTest.installPlayServices(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Adapter newAdapter() throws Exception {
        return (Adapter) Class.forName("jp.lorlevik.mediation.gma.LorlevikMediationRewardedVideoAdAdapter")
                .getDeclaredConstructor().newInstance();
    }

    /**
     * The ids are passed as one comma-separated string under the key parameter.
     */
    private static Bundle parameter(String ids) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", ids);
        return bundle;
    }

    @Test
    public void initializeNeedsAnActivityAndARewardedConfigurationWithIds() throws Exception {
        // Two ids, g and u, in a REWARDED configuration: the only accepted case below.
        List<MediationConfiguration> rewarded = List.of(new MediationConfiguration(AdFormat.REWARDED, parameter("g,u")));
        Context application = RuntimeEnvironment.getApplication();

        // Each call uses a fresh adapter. The assert below runs without any await, so it expects
        // each initialize to report before it returns, in call order.
        newAdapter().initialize(activity, initCallback, rewarded);
        newAdapter().initialize(activity, initCallback, List.of());
        // A single id is rejected with the same message as an empty configuration list.
        newAdapter().initialize(activity, initCallback, List.of(new MediationConfiguration(AdFormat.REWARDED, parameter("g"))));
        // The ids are valid but the context is the application, so the adapter reports that it
        // needs an Activity.
        newAdapter().initialize(application, initCallback, rewarded);

        assertEquals(List.of("initialized", "notInitialized Invalid parameters", "notInitialized Invalid parameters",
                "notInitialized Requires an Activity context to initialize"), events);
    }

    @Test
    public void loadsTheVastCreativeAndShowsItOnTheActivity() throws Exception {
        LorlevikRewardedVideoTest.serve(server, LorlevikRewardedVideoTest.lorlevikCreative(1, "video/mp4"));
        Adapter adapter = newAdapter();
        adapter.initialize(activity, initCallback, List.of(new MediationConfiguration(AdFormat.REWARDED, parameter("g,u"))));
        // Drops the initialized event so the later asserts see only load and show events.
        events.clear();

        // Each load is for the unit its own request names, not the one given to initialize.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, parameter("gma"), new Bundle(),
                false, -1, -1, null), loadCallback);
        // Checked without waiting: a parameter with only one id fails synchronously.
        assertEquals(List.of("failedToLoad Invalid parameters"), events);
        events.clear();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, parameter("gma,rewarded"), new Bundle(),
                false, -1, -1, null), loadCallback);
        AdRequestTest.await(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);
        // The first request to the rewarded path carries an ifa parameter, and the two ids are
        // sent as G and u, first and second.
        AdServer.Request request = server.requests("/sdk/a/rv/").get(0);
        assertTrue(request.query.contains("ifa="));
        assertEquals("gma", request.param("G"));
        assertEquals("rewarded", request.param("u"));
        LorlevikRewardedVideoTest.registerDownloadedVideo(activity);

        loadedAd.showAd(activity);
        LorlevikRewardedVideoTest.playToEndAndClose(activity);
        // Opened and started both reach Google Mobile Ads as onAdOpened.
        assertEquals(List.of("loaded", "opened", "opened", "reward", "closed"), events);

        // Waits for all six: an earlier test's late upload may bring one of them first.
        AdRequestTest.await(() -> LorlevikRewardedVideoTest.loggedEvents(server).containsAll(List.of("request_lorlevik",
                "request_adnw lorlevik", "ready lorlevik", "start lorlevik", "complete lorlevik", "close lorlevik")));
    }
}
