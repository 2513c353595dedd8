/*
 * Stand-in for Google Mobile Ads' VersionInfo under its shrunk name ad: the same type as
 * VersionInfo, so a version made under this name is returned as one.
 */
package com.google.android.gms.ads.mediation;

public class ad extends VersionInfo {
    public ad(int majorVersion, int minorVersion, int microVersion) {
        super(majorVersion, minorVersion, microVersion);
    }
}
