package jp.lorlevik.mediation.gma.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.banner.LorlevikAdView;

/**
 * Bridges LorlevikAdView callbacks to the custom event banner listener; adView is cleared once the ad
 * is unloaded or destroyed.
 */
public final class LorlevikBannerAdapter implements LorlevikAdView.Listener {

  @Nullable
  public LorlevikAdView adView;

  @NonNull
  private final CustomEventBannerListener listener;

  public LorlevikBannerAdapter(
      Context context,
      CustomEventBannerListener listener,
      String parameter,
      AdSize adSize
  ) {
    super();
    AdapterUtils.initMediation();
    this.listener = listener;
    String[] ids = AdapterUtils.splitIds(parameter);
    // splitIds throws before this when either id is missing, and toAdSize throws when the size
    // matches no LorlevikAdSize, so construction fails rather than leaving a half-built adapter.
    adView = new LorlevikAdView(
        context,
        ids[0],
        ids[1],
        AdapterUtils.toAdSize(adSize),
        null,
        this
    );
  }

  private void loadAd() {
    if (adView == null) {
      return;
    }
    adView.loadAd();
  }

  private void destroyAd() {
    if (adView == null) {
      return;
    }
    adView.unloadAd();
    // Cleared so a later loadAd or onLoaded becomes a no-op instead of touching an unloaded view.
    adView = null;
  }

  @Override
  public void onFailedToLoad(@NonNull LorlevikErrorCode errorCode) {
    listener.onAdFailedToLoad(AdapterUtils.toMediationErrorCode(errorCode));
  }

  @Override
  public void onLoaded() {
    // A load result can arrive after destroyAd or onUnloaded; it is then dropped rather than
    // reporting a null view.
    if (adView == null) {
      return;
    }
    listener.onAdLoaded(adView);
  }

  @Override
  public void onUnloaded() {
    adView = null;
  }

  @Override
  public void onLeftApplication() {
    // Two listener calls are made in this fixed order for one left-application event.
    listener.onAdClicked();
    listener.onAdLeftApplication();
  }

}
