/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier). The device's
 * advertising id lives with Play services: here it is a random id made the first time it is asked
 * for and kept, with the user's limit-ad-tracking choice (false until set), in the shared
 * preferences file PREFS. Without Play services (see common.GoogleApiAvailability) the call fails as
 * the real one does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final String PREFS = "com.google.android.gms.ads.identifier";
    public static final String KEY_ID = "adid";
    public static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /** Blocks in the real library, so it must not run on the main thread. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Any thread may call this stub; the real call throws IllegalStateException on the main
        // thread.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SERVICE_MISSING) {
            throw new GooglePlayServicesNotAvailableException(status);
        } else if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesRepairableException(status, "Play services needs repair", null);
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false));
        }
    }
}
