package jp.lorlevik.mediation.gma.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.gma.LorlevikMediationRewardedVideoAdAdapter;

/**
 * An instance of this class is used to load {@link LorlevikRewardedVideo} as a mediation rewarded ad.
 */
public final class LorlevikRewardedVideoLoader {

  final LorlevikMediationRewardedVideoAdAdapter adapter;

  static final String TARGETING_KEY = "targeting";

  static final String SETTINGS_KEY = "settings";

  @Nullable
  public String groupId;

  @Nullable
  public String unitId;

  @Nullable
  public LorlevikRewardedVideo rewardedVideo;

  /**
   * Set only by onLoaded through loadCallback; play, reward, close and start events before a
   * successful load find it null.
   */
  public MediationRewardedAdCallback adListener;

  @Nullable
  public MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;

  public LorlevikRewardedVideo.Listener rewardedVideoListener = new LorlevikRewardedVideo.Listener() {
    @Override
    public void onLoaded(String groupId, String unitId) {
      if (loadCallback != null) {
        // The callback returns the listener that receives every later event for this ad, so it
        // must be stored here.
        adListener = loadCallback.onSuccess(adapter);
      }
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
      if (loadCallback != null) {
        loadCallback.onFailure("Failed to load.");
      }
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
      adListener.onAdFailedToShow("Faild to show.");
    }

    @Override
    public void onShouldReward(String groupId, String unitId) {
      // Passes a null reward item.
      adListener.onUserEarnedReward(null);
    }

    @Override
    public void onClosed(String groupId, String unitId) {
      adListener.onAdClosed();
    }

    @Override
    public void onStarted(String groupId, String unitId) {
      adListener.onAdOpened();
    }

    @Override
    public void onOpened(String groupId, String unitId) {
      adListener.onAdOpened();
    }
  };

  /**
   * Constructs a {@code LorlevikRewardedVideoLoader}.
   *
   * @param adapter that is implements the functions of this class.
   */
  public LorlevikRewardedVideoLoader(LorlevikMediationRewardedVideoAdAdapter adapter) {
    super();
    AdapterUtils.initMediation();
    this.adapter = adapter;
  }

  /**
   * Internal method to initialize an adapter.
   *
   * @param context used to request an ad.
   * @param initializationCallback used to start loading an ad after initialization is complete.
   * @param mediationConfigurations used to configure a mediation ad for initialization.
   */
  private void initialize(
      final Context context,
      final InitializationCompleteCallback initializationCallback,
      final List<MediationConfiguration> mediationConfigurations
  ) {
    // Initialization is refused without an Activity because loadAd later converts the context with
    // toActivity, which throws otherwise.
    if (!(context instanceof Activity)) {
      initializationCallback.onInitializationFailed("Requires an Activity context to initialize");
      return;
    }

    // Only rewarded configurations are parsed; with several, the last one wins. One whose
    // parameter lacks an id makes parseParameters throw and is skipped.
    for (MediationConfiguration config : mediationConfigurations) {
      if (config.getFormat() == AdFormat.REWARDED) {
        try {
          parseParameters(config.getServerParameters());
        } catch (IllegalArgumentException e) {
        }
      }
    }

    // Without a rewarded configuration holding both ids, groupId and unitId are still null here.
    if (groupId == null || unitId == null || groupId.isEmpty() || unitId.isEmpty()) {
      initializationCallback.onInitializationFailed("Invalid parameters");
      return;
    }
    initializationCallback.onInitializationSucceeded();

  }

  /**
   * Internal method to load an ad.
   *
   * @param adConfiguration that has all configs.
   * @param loadCallback used to load an ad.
   */
  private void loadAd(MediationRewardedAdConfiguration adConfiguration,
      MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
    this.loadCallback = loadCallback;
    Activity activity = AdapterUtils.toActivity(adConfiguration.getContext());
    Bundle localExtrasBundle = adConfiguration.getMediationExtras();
    // The class loader must be set before reading parcelables so the LorlevikSDK settings and
    // targeting classes can be unparceled from the extras.
    localExtrasBundle.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
    LorlevikRewardedVideoSettings settings;
    // Any value under the key that is not LorlevikRewardedVideoSettings, including none, falls back
    // to settings built only from the request's test mode flag.
    if (localExtrasBundle.getParcelable(SETTINGS_KEY)
        instanceof LorlevikRewardedVideoSettings) {
      settings = localExtrasBundle.getParcelable(SETTINGS_KEY);
    } else {
      settings = new LorlevikRewardedVideoSettings.Builder()
          .testMode(adConfiguration.isTestRequest())
          .build();
    }

    // The ids always come from this request, not from initialize; without both the load fails.
    try {
      parseParameters(adConfiguration.getServerParameters());
    } catch (IllegalArgumentException e) {
      loadCallback.onFailure("Invalid parameters");
      return;
    }
    rewardedVideo = LorlevikRewardedVideo.getInstance(
        groupId,
        unitId,
        activity,
        settings
    );
    rewardedVideo.setListener(rewardedVideoListener);

    LorlevikAdRequestTargeting targeting;
    if (localExtrasBundle.getParcelable(TARGETING_KEY)
        instanceof LorlevikAdRequestTargeting) {
      targeting = localExtrasBundle.getParcelable(TARGETING_KEY);
    } else {
      targeting = new LorlevikAdRequestTargeting();
    }
    // Consent flags from the request always overwrite whatever the supplied targeting carried.
    targeting.setIsChildDirectedTreatmentRequired(
        isChildDirected(adConfiguration)
    );
    targeting.setIsUnderAgeOfConsent(
        isUnderAgeOfConsent(adConfiguration)
    );
    // toContentRating returns null for unrecognised ratings, which is then passed on as is.
    if (adConfiguration.getMaxAdContentRating() != null) {
      targeting.setMaxAdContentRating(AdapterUtils.toContentRating(adConfiguration.getMaxAdContentRating()));
    }

    rewardedVideo.loadAd(targeting);

  }

  private void showAd() {
    if (rewardedVideo != null && rewardedVideo.isAdLoaded()) {
      rewardedVideo.show();
      return;
    }
    adListener.onAdFailedToShow("Faild to show.");
  }

  /**
   * Returns the SDK version information for the GMA SDK adapter.
   *
   * @return The SDK version information for the GMA SDK adapter.
   */
  public static VersionInfo getVersionInfo() {
    // Adapter version reported as 7.4.3.
    return new VersionInfo(7, 4, 3);
  }

  /**
   * Parses a parameter and sets the parameter to local fields.
   *
   * @param serverParameters used to identify the ad zone.
   */
  public void parseParameters(Bundle serverParameters) {
    // Expects the server parameter as "groupId,unitId"; a missing key or id makes splitIds fail.
    String[] ids = AdapterUtils.splitIds(serverParameters.getString("parameter", ""));
    groupId = ids[0];
    unitId = ids[1];
  }

  /**
   * Determines whether the request is tagged for users under the age of consent.
   *
   * @param adConfiguration Configuration for the pending ad request.
   * @return {@code true} if the request is tagged for users under the age of consent.
   * {@code false} otherwise.
   */
  @VisibleForTesting
  private static boolean isUnderAgeOfConsent(MediationRewardedAdConfiguration adConfiguration) {
    // Only the value 1 counts as tagged; any other value reads as false.
    return adConfiguration.taggedForUnderAgeTreatment() == 1;
  }

  /**
   * Determines whether the request is tagged for child-directed treatment.
   *
   * @param adConfiguration The configuration for the pending ad request.
   * @return {@code true} if the request is tagged for child-directed treatment.
   * {@code false} otherwise.
   */
  @VisibleForTesting
  private static boolean isChildDirected(MediationRewardedAdConfiguration adConfiguration) {
    return adConfiguration.taggedForChildDirectedTreatment() == 1;
  }

}
