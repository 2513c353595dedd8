/*
 * Runs the Google Mobile Ads interstitial custom event end to end against a local AdServer that
 * serves a rewarded-video creative. The adapter is built by class name, asked to load with the
 * server parameter "gma,interstitial", and then shown. The listener logs each callback in order,
 * and the test expects exactly loaded, opened and closed, so any failure callback or extra event
 * fails it.
 */
package jp.lorlevik.mediation.gma;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoTest;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;
import localserver.AdServer;

/**
 * The interstitial custom event driven as Google Mobile Ads drives it: it plays the rewarded video.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LorlevikMediationInterstitialAdAdapterTest {
    private AdServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestLoadsTheVideoAndShowOpensAndClosesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Play services are installed before the request, as in the other adapter tests, so that
        // the advertising id lookup does not fail.
        AdRequestTest.installPlayServices(activity);
        LorlevikRewardedVideoTest.serve(server, LorlevikRewardedVideoTest.lorlevikCreative(1, "video/mp4"));
        CustomEventInterstitial interstitial = (CustomEventInterstitial) Class
                .forName("jp.lorlevik.mediation.gma.LorlevikMediationInterstitialAdAdapter")
                .getDeclaredConstructor().newInstance();
        MediationAdRequest request = new MediationAdRequest() {
            public boolean isTesting() { return false; }
            public int taggedForChildDirectedTreatment() { return -1; }
        };

        interstitial.requestInterstitialAd(activity, new CustomEventInterstitialListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(int errorCode) { events.add("failedToLoad " + errorCode); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdClosed() { events.add("closed"); }
        }, "gma,interstitial", request, null);
        // showInterstitial is called only after the first callback, which on a successful load is
        // loaded.
        AdRequestTest.await(() -> !events.isEmpty());
        // Placed between the load and the show, in the same order as in the rewarded adapter test;
        // playToEndAndClose then plays the video through and closes it.
        LorlevikRewardedVideoTest.registerDownloadedVideo(activity);
        interstitial.showInterstitial();
        LorlevikRewardedVideoTest.playToEndAndClose(activity);

        assertEquals(List.of("loaded", "opened", "closed"), events);
    }
}
