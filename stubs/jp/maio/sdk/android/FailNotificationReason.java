/*
 * Stand-in for the maio SDK's FailNotificationReason (the maio SDK is not on Maven Central): why
 * the SDK could not load or play an ad.
 */
package jp.maio.sdk.android;

public enum FailNotificationReason {
    RESPONSE,
    NETWORK_NOT_READY,
    NETWORK,
    UNKNOWN,
    AD_STOCK_OUT,
    VIDEO
}
