// Stand-in for Google Mobile Ads' MobileAds: starts the ad service, tells its version and gives the rewarded video
// ad of a context.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /** The version of the SDK that this stands for. */
    private static final String VERSION = "19.0.0";

    /** Starts the ad service for the app's AdMob app id. */
    public static void initialize(Context context, String applicationCode) {
        // Only logs; the context and application code go unused.
        Log.i("Ads", "Mobile Ads initialized, version " + VERSION);
    }

    public static String getVersionString() {
        return VERSION;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
