/*
 * Stand-in for Google Mobile Ads' MediationRewardedAdCallback: how an adapter reports a shown rewarded ad's events to
 * Google Mobile Ads.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback {
    void onAdFailedToShow(String error);

    void onUserEarnedReward(RewardItem reward);

    void onAdOpened();

    void onAdClosed();
}
