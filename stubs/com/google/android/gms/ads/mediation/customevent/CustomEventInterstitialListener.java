/*
 * Stand-in for Google Mobile Ads' CustomEventInterstitialListener: how an interstitial custom event reports back to
 * Google Mobile Ads.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    /** 0 internal error, 1 invalid request, 2 network error, 3 no fill. */
    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();
}
