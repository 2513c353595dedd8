/*
 * Video-format ad item: the base fields come from AdItem and the video asset from the "asset"
 * object. The factory picks this type when that asset has a "vasttag" string.
 */
package jp.lorlevik.fluctsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画広告フォーマット
 */
public class VideoAdItem extends AdItem {
    private final NativeAdVideoAsset videoAsset;

    @Override
    public NativeAdAssets getAsset() {
        return getVideoAsset();
    }

    public VideoAdItem(JSONObject json) throws JSONException {
        super(json);
        this.videoAsset = new NativeAdVideoAsset(json.getJSONObject("asset"));
    }

    public NativeAdVideoAsset getVideoAsset() {
        return videoAsset;
    }
}
