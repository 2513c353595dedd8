/*
 * Adds a required main image, the img entry of type 3, and a required link.url to the base asset
 * fields; if either is missing the constructor throws JSONException, so no partly filled asset is
 * built.
 */
package jp.lorlevik.fluctsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdMainImageAsset extends NativeAdAssets {

    public NativeAdMainImageAsset(JSONObject json) throws JSONException {
        super(json);

        String mainImageUrl = getImageUrl(json, 3);
        if (mainImageUrl == null) {
            throw new JSONException("no main image url in asset");
        }

        this.mainImageUrl = mainImageUrl;
        JSONObject link = json.getJSONObject("link");
        linkUrl = link.getString("url");
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    private final String mainImageUrl;
    private final String linkUrl;
}
