/*
 * Stand-in for Google Play services' availability check (GoogleApiAvailabilityLight, shrunk name c):
 * a() is the instance, a(Context) tells whether Play services can be used on this device, 0 when it
 * can. Here that is whether the Play services package is installed and enabled.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class c {
    /** The Play services package. */
    public static final String PACKAGE = "com.google.android.gms";
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public int a(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PACKAGE, 0);
            return info.enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException ex) {
            return SERVICE_MISSING;
        }
    }
}
