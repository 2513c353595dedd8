/*
 * Stand-in for Google Mobile Ads' rewarded.RewardItem under its real name: the same type as the
 * shrunk e.a_2.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.e.a_2;

public interface RewardItem extends a_2 {
}
