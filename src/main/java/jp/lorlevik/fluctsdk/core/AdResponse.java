package jp.lorlevik.fluctsdk.core;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native ad response as a whole: what holds even when it carries no ad. "noAdImptrackers" are
 * the URLs to call when no ad is shown, "pkv" ({p, k, v}) the response's own log keys; both may be
 * missing.
 */
public class AdResponse {
    private final List<String> noAdImpressionUrls = new ArrayList<>();
    @Nullable
    private final JSONObject pkv;

    /**
     * Throws JSONException when the body is not a JSON object; everything else is optional.
     */
    public AdResponse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // A missing or non-array noAdImptrackers gives an empty list, not an error.
        JSONArray urls = json.optJSONArray("noAdImptrackers");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            noAdImpressionUrls.add(urls.getString(i));
        }
        // Null when pkv is missing or not an object; each getter then returns null.
        pkv = json.optJSONObject("pkv");
    }

    public Iterable<String> getNoAdImpressionUrls() {
        return noAdImpressionUrls;
    }

    @Nullable
    public String getPkvPrimary() {
        return pkv == null ? null : pkv.optString("p", null);
    }

    @Nullable
    public String getPkvKey() {
        return pkv == null ? null : pkv.optString("k", null);
    }

    @Nullable
    public String getPkvValue() {
        return pkv == null ? null : pkv.optString("v", null);
    }
}
