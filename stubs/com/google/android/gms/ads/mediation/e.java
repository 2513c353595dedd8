/*
 * Stand-in for Google Mobile Ads' MediationAdLoadCallback under its shrunk name e: how an adapter
 * reports a load; on success Google Mobile Ads answers with the callback for the ad's events.
 */
package com.google.android.gms.ads.mediation;

public interface e<T, U> {
    /** onSuccess */
    U a(T ad);

    /** onFailure */
    void a(String error);
}
