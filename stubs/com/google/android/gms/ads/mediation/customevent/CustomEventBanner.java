/*
 * Stand-in for Google Mobile Ads' CustomEventBanner: a banner ad network's adapter, made by
 * Google Mobile Ads from its class name and asked for one banner per request.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventBanner extends CustomEvent {
    /**
     * @param serverParameter the parameter set for this custom event in the ad unit's mediation setup
     */
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
            AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);
}
