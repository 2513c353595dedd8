/*
 * Stand-in for Google Mobile Ads' MediationAdLoadCallback: how an adapter reports a load; on success Google Mobile
 * Ads answers with the callback for the ad's events.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(String error);
}
