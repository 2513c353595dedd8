/*
 * Stand-in for Google Mobile Ads' MediationRewardedAdCallback under its shrunk name u: how an
 * adapter reports a shown rewarded ad's events to Google Mobile Ads.
 */
package com.google.android.gms.ads.mediation;

public interface u {
    void onAdFailedToShow(String error);

    /** onAdFailedToShow */
    void a(String error);

    /** onUserEarnedReward */
    void a(com.google.android.gms.ads.e.a_2 reward);

    /** onAdOpened */
    void c();

    /** onAdClosed */
    void d();
}
