/*
 * Stand-in for Google Mobile Ads' rewarded.RewardItem under its shrunk name e.a_2: the reward a
 * rewarded ad grants.
 */
package com.google.android.gms.ads.e;

public interface a_2 {
}
