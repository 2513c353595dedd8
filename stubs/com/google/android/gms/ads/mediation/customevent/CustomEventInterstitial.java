/*
 * Stand-in for Google Mobile Ads' CustomEventInterstitial: an interstitial ad network's adapter,
 * made by Google Mobile Ads from its class name, asked for one interstitial and then to show it.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial extends CustomEvent {
    /**
     * @param serverParameter the parameter set for this custom event in the ad unit's mediation setup
     */
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void showInterstitial();
}
