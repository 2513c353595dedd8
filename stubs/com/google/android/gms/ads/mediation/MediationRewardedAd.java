/*
 * Stand-in for Google Mobile Ads' MediationRewardedAd: a loaded rewarded ad, as an adapter hands it to Google Mobile
 * Ads, which shows the ad through it.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
