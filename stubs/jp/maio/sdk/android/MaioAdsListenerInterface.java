/*
 * Stand-in for the maio SDK's MaioAdsListenerInterface (the maio SDK is not on Maven Central): the
 * SDK's events, on the main thread.
 */
package jp.maio.sdk.android;

public interface MaioAdsListenerInterface {
    void onInitialized();

    void onChangedCanShow(String zoneId, boolean newValue);

    void onOpenAd(String zoneId);

    void onStartedAd(String zoneId);

    void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

    void onClosedAd(String zoneId);

    void onClickedAd(String zoneId);

    /**
     * @param zoneId the zone the failure is about; empty when it is about the whole SDK
     */
    void onFailed(FailNotificationReason reason, String zoneId);
}
