/*
 * Serves Google Mobile Ads custom interstitial requests with a CustomEventRewardedVideoAdapter.
 * requestInterstitialAd builds the bridge from the request and starts loading its rewarded video.
 * showInterstitial later shows that same video, so requestInterstitialAd has to run first.
 * onDestroy drops the bridge.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.mediation.MediationAdRequest;

import jp.lorlevik.mediation.gma.adapter.CustomEventRewardedVideoAdapter;

/**
 * Serves interstitial requests through the Lorlevik rewarded video, so showing plays that video.
 */
public class LorlevikMediationInterstitialAdAdapter implements CustomEventInterstitial {

    @Nullable
    private CustomEventRewardedVideoAdapter mBridge;

    @Override
    public void onDestroy() {
        // Only the reference is dropped, and no ad is unloaded here.
        mBridge = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameterString, MediationAdRequest targeting, @Nullable Bundle mediationExtra) {
        // A new bridge for each request replaces any earlier one, so a later show uses the most
        // recent load.
        mBridge = new CustomEventRewardedVideoAdapter(context, listener, serverParameterString, targeting, mediationExtra);
        // Loads with the targeting field the bridge holds, not the raw MediationAdRequest
        // argument.
        mBridge.rewardedVideo.loadAd(mBridge.targeting);
    }

    @Override
    public void showInterstitial() {
        mBridge.rewardedVideo.show();
    }
}
