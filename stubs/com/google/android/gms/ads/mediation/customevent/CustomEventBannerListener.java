/*
 * Stand-in for Google Mobile Ads' CustomEventBannerListener: how a banner custom event reports back to Google Mobile
 * Ads.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    /** The banner's view, for Google Mobile Ads to show. */
    void onAdLoaded(View view);

    /** 0 internal error, 1 invalid request, 2 network error, 3 no fill. */
    void onAdFailedToLoad(int errorCode);

    void onAdClicked();

    void onAdLeftApplication();
}
