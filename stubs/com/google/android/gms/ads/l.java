// Stand-in for Google Mobile Ads' MobileAds under its shrunk name l: starts the ad service and tells its version.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class l {
    /** The version of the SDK that this stands for. */
    private static final String VERSION = "19.0.0";

    /** Starts the ad service for the app's AdMob app id. */
    public static void a(Context context, String appId) {
        Log.i("Ads", "Mobile Ads initialized, version " + VERSION);
    }

    /** The SDK's version string. */
    public static String a() {
        return VERSION;
    }
}
