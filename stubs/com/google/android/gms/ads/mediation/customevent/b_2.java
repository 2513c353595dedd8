/*
 * Stand-in for Google Mobile Ads' CustomEventBannerListener under its shrunk name b_2: how a
 * banner custom event reports back to Google Mobile Ads.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface b_2 {
    /** onAdLoaded: the banner's view, for Google Mobile Ads to show */
    void a(View view);

    /** onAdFailedToLoad: 0 internal error, 1 invalid request, 2 network error, 3 no fill */
    void a(int errorCode);

    /** onAdClicked */
    void a();

    /** onAdLeftApplication */
    void d();
}
