package jp.lorlevik.fluctsdk.shared;

/**
 * Load state of one ad network's rewarded video.
 */
public enum AdnetworkStatus {
    LOADING, LOADED, NOT_DISPLAYABLE
}
