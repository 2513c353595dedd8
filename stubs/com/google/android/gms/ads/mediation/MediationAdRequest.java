/*
 * Stand-in for Google Mobile Ads' MediationAdRequest: what the app asked for, as a mediation adapter sees it.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
    boolean isTesting();

    /** 1 true, 0 false, -1 unspecified. */
    int taggedForChildDirectedTreatment();
}
