/*
 * Base for native ad assets, built from one ad's JSON object. The constructor requires title, so a
 * missing key throws JSONException and no asset is made; every other field is optional and becomes
 * null when absent. Images are found by their numeric type in the img array, the icon being type
 * 1, and subclasses use the same lookup for their own image types.
 */
package jp.lorlevik.fluctsdk.core;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NativeAdAssets {

    public NativeAdAssets(JSONObject json) throws JSONException {
        title = json.getString("title");
        description = getStringOrNull(json, "description");
        iconUrl = getImageUrl(json, 1);
        optOutIconUrl = getStringOrNull(json, "optoutIconURL");
        optOutUrl = getStringOrNull(json, "optoutURL");
        buttonLabel = getStringOrNull(json, "buttonLabel");
        advertiserName = getStringOrNull(json, "advertiserName");
        productName = getStringOrNull(json, "productName");
    }

    @Nullable
    protected String getImageUrl(JSONObject json, int type) {
        try {
            JSONArray images = json.getJSONArray("img");
            // Returns the url of the first entry whose type matches; a missing img array, or a
            // malformed entry reached before a match, ends the scan with null.
            for (int i = 0, length = images.length(); i < length; i++) {
                JSONObject image = images.getJSONObject(i);
                if (image.getInt("type") == type) {
                    return image.getString("url");
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    @Nullable
    protected String getStringOrNull(JSONObject json, String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    @Nullable
    public String getOptOutIconUrl() {
        return optOutIconUrl;
    }

    @Nullable
    public String getOptOutUrl() {
        return optOutUrl;
    }

    @Nullable
    public String getButtonLabel() {
        return buttonLabel;
    }

    @Nullable
    public String getAdvertiserName() {
        return advertiserName;
    }

    @Nullable
    public String getProductName() {
        return productName;
    }

    /**
     * Unlike the other fields, title is protected and is never null once construction succeeds.
     */
    protected final String title;
    @Nullable private final String description;
    @Nullable private final String iconUrl;
    @Nullable private final String optOutIconUrl;
    @Nullable private final String optOutUrl;
    @Nullable private final String buttonLabel;
    @Nullable private final String advertiserName;
    @Nullable private final String productName;
}
