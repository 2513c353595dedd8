/*
 * Image-format ad item: the base fields come from AdItem and the main-image asset from the "asset"
 * object, which must exist or construction throws.
 */
package jp.lorlevik.fluctsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画像広告フォーマット
 */
public class ImageAdItem extends AdItem {
    private final NativeAdMainImageAsset imageAsset;

    @Override
    public NativeAdAssets getAsset() {
        return getImageAsset();
    }

    public ImageAdItem(JSONObject json) throws JSONException {
        super(json);
        this.imageAsset = new NativeAdMainImageAsset(json.getJSONObject("asset"));
    }

    public NativeAdMainImageAsset getImageAsset() {
        return imageAsset;
    }
}
