/*
 * Stand-in for Google Mobile Ads' CustomEventInterstitialListener under its real name: the same
 * type as the shrunk d, whose methods pass to the real-named ones.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends d {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    @Override
    default void e() {
        onAdLoaded();
    }

    @Override
    default void a(int errorCode) {
        onAdFailedToLoad(errorCode);
    }

    @Override
    default void b() {
        onAdOpened();
    }

    @Override
    default void c() {
        onAdClosed();
    }
}
