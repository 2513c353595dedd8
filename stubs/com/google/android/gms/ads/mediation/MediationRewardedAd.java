/*
 * Stand-in for Google Mobile Ads' MediationRewardedAd under its real name: the same type as the
 * shrunk t; Google Mobile Ads shows the ad through it.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd extends t {
    void showAd(Context context);
}
