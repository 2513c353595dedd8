/*
 * Stand-in for Google Mobile Ads' MediationAdLoadCallback under its real name. Its shrunk twin is
 * typed e<t, u> where the adapters keep it, so each MediationAdLoadCallback is an e<t, u>, whose
 * methods pass to the real-named ones.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdLoadCallback<A extends t, C extends u> extends e<t, u> {
    C onSuccess(A ad);

    void onFailure(String error);

    @Override
    @SuppressWarnings("unchecked")
    default u a(t ad) {
        return onSuccess((A) ad);
    }

    @Override
    default void a(String error) {
        onFailure(error);
    }
}
