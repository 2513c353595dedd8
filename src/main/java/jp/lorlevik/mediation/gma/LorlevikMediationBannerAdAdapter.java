/*
 * Adapts the Google Mobile Ads custom banner event to a LorlevikBannerAdapter. requestBannerAd
 * builds the bridge from the context, listener, server parameter string and size, then starts
 * loading the ad view if one was created. onDestroy unloads that view and clears it, and pause and
 * resume do nothing.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.MediationAdRequest;

import jp.lorlevik.mediation.gma.adapter.LorlevikBannerAdapter;

/**
 * Bridges the Google Mobile Ads custom banner event to a LorlevikBannerAdapter, which owns the ad
 * view and reports through the listener.
 */
public class LorlevikMediationBannerAdAdapter implements CustomEventBanner {

    @Nullable
    private LorlevikBannerAdapter mBridge;

    @Override
    public void onDestroy() {
        // Both checks are needed because onDestroy can run before any request, and the bridge can
        // leave its view unset.
        if (mBridge != null && mBridge.adView != null) {
            mBridge.adView.unloadAd();
            // Clearing the reference turns a second onDestroy into a no-op.
            mBridge.adView = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameterString, AdSize size, MediationAdRequest targeting, Bundle mediationExtra) {
        // Each request replaces the previous bridge.
        mBridge = new LorlevikBannerAdapter(context, listener, serverParameterString, size);
        // When the adapter created no view, nothing is loaded and this method fires no callback
        // itself.
        if (mBridge.adView != null) {
            mBridge.adView.loadAd();
        }
    }

}
