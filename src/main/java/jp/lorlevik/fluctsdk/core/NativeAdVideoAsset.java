package jp.lorlevik.fluctsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdVideoAsset extends NativeAdAssets {

    public NativeAdVideoAsset(JSONObject json) throws JSONException {
        super(json);
        // These four fields are required, so a missing key throws a JSONException; the two ratios
        // are read as strings and parsed, and a string that is not a number throws
        // NumberFormatException.
        vastTag = json.getString("vasttag");
        autoPlay = json.getBoolean("autoPlay");
        inViewRatio = Float.parseFloat(json.getString("inviewRatio"));
        outViewRatio = Float.parseFloat(json.getString("outviewRatio"));
        // The tracking mode ("afio" fills the trackers' inview ratio macro); empty when missing.
        mode = json.optString("mode");
    }

    public String getVastTag() {
        return vastTag;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public float getInViewRatio() {
        return inViewRatio;
    }

    public float getOutViewRatio() {
        return outViewRatio;
    }

    public String getMode() {
        return mode;
    }

    private final String vastTag;
    private final boolean autoPlay;
    private final float inViewRatio;
    private final float outViewRatio;
    private final String mode;
}
