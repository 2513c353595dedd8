/*
 * Stand-in for Google Mobile Ads' MediationAdRequest under its shrunk name f: what the app asked
 * for, as a mediation adapter sees it.
 */
package com.google.android.gms.ads.mediation;

public interface f {
    /** isTesting */
    boolean f();

    /** taggedForChildDirectedTreatment: 1 true, 0 false, -1 unspecified */
    int e();
}
