/*
 * Stand-in for Google Mobile Ads' MediationRewardedAd under its shrunk name t: a loaded rewarded
 * ad, as an adapter hands it to Google Mobile Ads.
 */
package com.google.android.gms.ads.mediation;

public interface t {
}
