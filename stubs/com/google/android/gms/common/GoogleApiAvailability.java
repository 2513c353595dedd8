/*
 * Stand-in for Google Play services' availability check, GoogleApiAvailability (play-services-base, which is not on
 * the class path; the real GoogleApiAvailabilityLight of play-services-basement is). The real check wants the app's
 * com.google.android.gms.version meta-data and a Google-signed Play services package, which a Robolectric run does
 * not have, so this one tells only whether the Play services package is installed and enabled:
 * isGooglePlayServicesAvailable(context) is ConnectionResult.SUCCESS (0) when it is.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException ex) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
