/*
 * Implements the Google Mobile Ads rewarded adapter on top of a LorlevikRewardedVideoLoader
 * bridge. initialize requires an Activity context and rewarded configurations that yield a group
 * id and a unit id. loadRewardedAd parses the ids again from each request and builds a
 * LorlevikRewardedVideo with settings and targeting from the mediation extras, then starts
 * loading. showAd plays the loaded video or reports a show failure through the bridge's
 * adListener. The bridge is shared across these calls and is created in initialize, or on the
 * first load if initialize never ran.
 */
package jp.lorlevik.mediation.gma;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.gma.adapter.AdapterUtils;
import jp.lorlevik.mediation.gma.adapter.LorlevikRewardedVideoLoader;

public class LorlevikMediationRewardedVideoAdAdapter
        extends Adapter
        implements MediationRewardedAd {

    /**
     * Holds the parsed ids, the load callback and the video between calls, and initialize replaces
     * it with a new one.
     */
    @Nullable
    private LorlevikRewardedVideoLoader mBridge;

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Both version getters delegate to the same loader method, so the SDK and adapter versions
        // are equal.
        return LorlevikRewardedVideoLoader.getVersionInfo();
    }

    @Override
    public VersionInfo getVersionInfo() {
        return LorlevikRewardedVideoLoader.getVersionInfo();
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations) {
        // A fresh bridge discards any ids parsed by an earlier initialize.
        mBridge = new LorlevikRewardedVideoLoader(this);
        String error = null;
        if (context instanceof Activity) {
            // Each rewarded configuration is parsed in turn, so ids from a later one can override
            // earlier ones. One without both ids is skipped.
            for (MediationConfiguration config : mediationConfigurations) {
                if (config.getFormat() == AdFormat.REWARDED) {
                    try {
                        // Parse failures throw IllegalArgumentException, which is swallowed so
                        // that the remaining configurations are still tried.
                        mBridge.parseParameters(config.getServerParameters());
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            // Without a rewarded configuration holding both ids, none were parsed.
            if (mBridge.groupId != null && mBridge.unitId != null
                    && !mBridge.groupId.isEmpty() && !mBridge.unitId.isEmpty()) {
                // Returns early so that the failure callback below is not also invoked.
                initializationCompleteCallback.onInitializationSucceeded();
                return;
            } else {
                error = "Invalid parameters";
            }
        } else {
            error = "Requires an Activity context to initialize";
        }
        // Reached from both failure branches, with error set to the message of the branch taken.
        initializationCompleteCallback.onInitializationFailed(error);
    }

    /**
     * Works without initialize: the bridge is created on demand. The ids always come from this
     * request's server parameters; without both, the load fails.
     */
    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
        if (mBridge == null) {
            mBridge = new LorlevikRewardedVideoLoader(this);
        }
        // The bridge keeps this request's callback, and it is set before any early return below.
        mBridge.loadCallback = loadCallback;
        Activity activity = AdapterUtils.toActivity(adConfiguration.getContext());
        Bundle bundle = adConfiguration.getMediationExtras();
        // Without this class loader, getParcelable may fail to unmarshal the Lorlevik settings and
        // targeting types stored in the extras.
        bundle.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
        // The default settings carry only the request's test flag, and a settings object from the
        // extras replaces them entirely, test flag included.
        LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings.Builder().testMode(adConfiguration.isTestRequest()).build();
        // instanceof is false for null, so a missing or wrongly typed entry keeps the default.
        if (bundle.getParcelable("settings") instanceof LorlevikRewardedVideoSettings) {
            settings = bundle.getParcelable("settings");
        }
        try {
            // Failing here stops before any video is created or listener is attached.
            mBridge.parseParameters(adConfiguration.getServerParameters());
        } catch (IllegalArgumentException e) {
            loadCallback.onFailure("Invalid parameters");
            return;
        }
        // getInstance receives the ids just parsed, so every load uses the ids from its own
        // request.
        mBridge.rewardedVideo = LorlevikRewardedVideo.getInstance(mBridge.groupId, mBridge.unitId, activity, settings);
        mBridge.rewardedVideo.setListener(mBridge.rewardedVideoListener);

        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
        if (bundle.getParcelable("targeting") instanceof LorlevikAdRequestTargeting) {
            targeting = bundle.getParcelable("targeting");
        }
        // Each tag is compared with 1, so any other value, such as unspecified, maps to false.
        targeting.setIsChildDirectedTreatmentRequired(adConfiguration.taggedForChildDirectedTreatment() == 1);
        targeting.setIsUnderAgeOfConsent(adConfiguration.taggedForUnderAgeTreatment() == 1);
        // The rating is set only when the request has one, and otherwise the targeting keeps
        // whatever it already held.
        if(adConfiguration.getMaxAdContentRating() != null) {
            targeting.setMaxAdContentRating(AdapterUtils.toContentRating(adConfiguration.getMaxAdContentRating()));
        }
        mBridge.rewardedVideo.loadAd(targeting);
    }

    @Override
    public void showAd(Context context) {
        // Shows only when a load produced a video that reports itself loaded, and otherwise
        // reports the failure through adListener.
        if (mBridge.rewardedVideo != null && mBridge.rewardedVideo.isAdLoaded()) {
            mBridge.rewardedVideo.show();
        } else {
            mBridge.adListener.onAdFailedToShow("Faild to show.");
        }
    }

}
