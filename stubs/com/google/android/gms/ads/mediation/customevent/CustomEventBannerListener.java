/*
 * Stand-in for Google Mobile Ads' CustomEventBannerListener under its real name: the same type as
 * the shrunk b_2.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventBannerListener extends b_2 {
}
