// Stand-in for Google Mobile Ads' reward.RewardItem: what a rewarded ad grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
