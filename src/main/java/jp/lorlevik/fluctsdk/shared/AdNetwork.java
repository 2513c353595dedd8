package jp.lorlevik.fluctsdk.shared;

import androidx.annotation.Nullable;

/**
 * The ad networks of rewarded video. Each names its custom event class, a simple class name in
 * jp.lorlevik.mediation, which the delivery config's class_name gives.
 */
public enum AdNetwork {
    LORLEVIK("LorlevikRewardedVideoLorlevik"),
    AD_COLONY("LorlevikRewardedVideoAdColony"),
    AD_CORSA("LorlevikRewardedVideoAdCorsa"),
    APP_LOVIN("LorlevikRewardedVideoAppLovin"),
    MAIO("LorlevikRewardedVideoMaio"),
    UNITY_ADS("LorlevikRewardedVideoUnityAds");

    @Nullable
    private final String rewardedVideoClassName;

    AdNetwork(@Nullable String rewardedVideoClassName) {
        this.rewardedVideoClassName = rewardedVideoClassName;
    }

    @Nullable
    public String getRewardedVideoClassName() {
        return rewardedVideoClassName;
    }
}
