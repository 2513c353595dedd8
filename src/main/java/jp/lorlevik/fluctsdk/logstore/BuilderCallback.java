/*
 * Callback through which a caller fills a NativeLogEventBuilder with its event fields.
 */
package jp.lorlevik.fluctsdk.logstore;

public interface BuilderCallback {
    void fillEvent(NativeLogEventBuilder builder);
}
