/*
 * Stand-in for Google Mobile Ads' MediationRewardedAdCallback under its real name: the same type
 * as the shrunk u, whose methods pass to the real-named ones.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback extends u {
    void onUserEarnedReward(RewardItem reward);

    void onAdOpened();

    void onAdClosed();

    @Override
    default void a(String error) {
        onAdFailedToShow(error);
    }

    @Override
    default void a(com.google.android.gms.ads.e.a_2 reward) {
        onUserEarnedReward((RewardItem) reward);
    }

    @Override
    default void c() {
        onAdOpened();
    }

    @Override
    default void d() {
        onAdClosed();
    }
}
