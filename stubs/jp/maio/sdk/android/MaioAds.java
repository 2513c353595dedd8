/*
 * Stand-in for the maio SDK's MaioAds (the maio SDK is not on Maven Central, so it is not served
 * here). The ad service itself is not rebuilt: the stand-in has no maio server to get ads from, so
 * init reports that the network failed, as the SDK does when its server cannot be reached, and no
 * zone can show an ad.
 */
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class MaioAds {
    /**
     * The listener of the last init, through which a test can play the SDK's events.
     */
    public static MaioAdsListenerInterface listener;

    private MaioAds() {
    }

    public static String getSdkVersion() {
        return "1.1.16";
    }

    /**
     * Test ads or real ones: there are neither here.
     */
    public static void setAdTestMode(boolean testMode) {
    }

    /**
     * activity and mediaId are ignored in this stub; the SDK uses the media ID when it contacts
     * its server.
     */
    public static void init(Activity activity, String mediaId, final MaioAdsListenerInterface listener) {
        MaioAds.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(FailNotificationReason.NETWORK, "");
            }
        });
    }

    public static boolean canShow(String zoneId) {
        return false;
    }

    /**
     * Shows nothing unless canShow(zoneId).
     */
    public static void show(String zoneId) {
    }
}
