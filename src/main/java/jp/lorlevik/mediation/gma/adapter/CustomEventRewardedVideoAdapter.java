/*
 * Wraps a LorlevikRewardedVideo so it can be driven as a custom event interstitial. The
 * constructor resolves the Activity and the two ids, then takes settings and targeting from the
 * network extras, falling back to defaults. It registers a listener that turns LorlevikSDK
 * callbacks into calls on the custom event listener. loadAd sends the targeting stored at
 * construction, and showAd plays the video.
 */
package jp.lorlevik.mediation.gma.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

/**
 * An instance of this class is used to show {@link LorlevikRewardedVideo} as a custom event ad.
 */
public final class CustomEventRewardedVideoAdapter {

  /**
   * Built once in the constructor and reused by every loadAd call.
   */
  @NonNull
  public final LorlevikAdRequestTargeting targeting;

  @NonNull
  public final LorlevikRewardedVideo rewardedVideo;

  /**
   * Receives the load, open, close and failure events forwarded by rewardedVideoListener.
   */
  @NonNull
  final CustomEventInterstitialListener listener;

  static final String TARGETING_KEY = "targeting";

  static final String SETTINGS_KEY = "settings";

  /**
   * The value under this key is a rating string, not a parcelable, and goes through
   * AdapterUtils.toContentRating.
   */
  @VisibleForTesting
  static final String MAX_AD_CONTENT_RATING_KEY = "max_ad_content_rating";

  private LorlevikRewardedVideo.Listener rewardedVideoListener = new LorlevikRewardedVideo.Listener() {
    @Override
    public void onLoaded(String groupId, String unitId) {
      // The LorlevikSDK events map onto the custom event listener; reward and start events are not
      // forwarded.
      listener.onAdLoaded();
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
      listener.onAdFailedToLoad(AdapterUtils.toMediationErrorCode(errorCode));
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
      // Play failures go to the load-failure callback with the same mapping, so CONNECTION_TIMEOUT
      // arrives as the network error code.
      listener.onAdFailedToLoad(AdapterUtils.toMediationErrorCode(errorCode));
    }

    @Override
    public void onShouldReward(String groupId, String unitId) {

    }

    @Override
    public void onClosed(String groupId, String unitId) {
      listener.onAdClosed();
    }

    @Override
    public void onStarted(String groupId, String unitId) {

    }

    @Override
    public void onOpened(String groupId, String unitId) {
      listener.onAdOpened();
    }
  };

  /**
   * Constructs the rewarded video adapter.
   */
  public CustomEventRewardedVideoAdapter(
      @NonNull final Context context,
      @NonNull final CustomEventInterstitialListener listener,
      @NonNull final String parameters,
      @NonNull final MediationAdRequest mediationAdRequest,
      @Nullable final Bundle networkExtras
  ) {
    super();
    // Runs before getInstance so the mediation option is already set when the LorlevikSDK object
    // is created.
    AdapterUtils.initMediation();

    this.listener = listener;

    // Both helpers throw IllegalArgumentException, so construction fails on a non-Activity context
    // or missing ids; "123,456" gives group "123" and unit "456", while "123" throws for the
    // missing unit id.
    Activity activity = AdapterUtils.toActivity(context);
    String[] ids = AdapterUtils.splitIds(parameters);
    if (networkExtras != null) {
      // The class loader must be set before the getParcelable calls below so LorlevikSDK parcelables
      // can be read.
      networkExtras.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
    }
    // Settings from the extras are used only when the stored parcelable is a
    // LorlevikRewardedVideoSettings; otherwise new settings carry only the request's test flag.
    this.rewardedVideo = LorlevikRewardedVideo.getInstance(
        ids[0],
        ids[1],
        activity,
        (networkExtras != null && networkExtras.getParcelable(SETTINGS_KEY)
            instanceof LorlevikRewardedVideoSettings) ?
            (LorlevikRewardedVideoSettings) networkExtras.getParcelable(SETTINGS_KEY) :
            new LorlevikRewardedVideoSettings.Builder()
                .testMode(mediationAdRequest.isTesting())
                .build()
    );
    this.rewardedVideo.setListener(rewardedVideoListener);

    LorlevikAdRequestTargeting targeting =
        (networkExtras != null && networkExtras.getParcelable(TARGETING_KEY)
            instanceof LorlevikAdRequestTargeting) ?
            (LorlevikAdRequestTargeting) networkExtras.getParcelable(TARGETING_KEY) :
            new LorlevikAdRequestTargeting();

    // Only a non-null string is converted: "PG" becomes LESS_THAN_THIRTEEN, and an unrecognized
    // string sets a null rating.
    if (networkExtras != null && networkExtras.getString(MAX_AD_CONTENT_RATING_KEY) != null) {
      targeting.setMaxAdContentRating(
          AdapterUtils.toContentRating(networkExtras.getString(MAX_AD_CONTENT_RATING_KEY))
      );
    }

    // Overwrites any child-directed value that came with targeting from the extras.
    targeting.setIsChildDirectedTreatmentRequired(
        isChildDirected(mediationAdRequest)
    );

    this.targeting = targeting;

  }

  private void loadAd() {
    rewardedVideo.loadAd(this.targeting);
  }

  private void showAd() {
    // Shows without checking isAdLoaded, unlike LorlevikRewardedVideoLoader.
    rewardedVideo.show();
  }

  /**
   * Determines whether the request is tagged for child-directed treatment.
   *
   * @param mediationAdRequest the ad request.
   * @return {@code true} if the request is tagged for child-directed treatment.
   * {@code false} otherwise.
   */
  @VisibleForTesting
  private static boolean isChildDirected(MediationAdRequest mediationAdRequest) {
    // Only the value 1 counts as child-directed; every other tag value gives false.
    return mediationAdRequest.taggedForChildDirectedTreatment() == 1;
  }

}
