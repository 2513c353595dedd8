/*
 * Stand-in for Google Mobile Ads' CustomEventInterstitialListener under its shrunk name d: how an
 * interstitial custom event reports back to Google Mobile Ads.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface d {
    /** onAdFailedToLoad: 0 internal error, 1 invalid request, 2 network error, 3 no fill */
    void a(int errorCode);

    /** onAdOpened */
    void b();

    /** onAdClosed */
    void c();

    /** onAdLoaded */
    void e();
}
