/*
 * Turns a JSON ad response into a manager for its first ad. It picks video when that ad's asset
 * has a "vasttag" string and image otherwise. Both kinds share the process-wide bitmap cache.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;

import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.logstore.BuilderCallback;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdManagerFactory {
    private final Context context;

    public NativeAdManagerFactory(Context context) {
        this.context = context;
    }

    @Nullable
    public BaseNativeAdManager createManager(String source, BuilderCallback builderCallback, LogEventDataProvider dataProvider) throws JSONException {
        JSONObject jsonObject = new JSONObject(source);
        if (!jsonObject.has("ads")) {
            return null;
        }
        JSONArray ads = jsonObject.getJSONArray("ads");
        JSONObject adItemJson = ads.getJSONObject(0);

        if(isVideoAd(adItemJson)) {
            VideoAdItem videoAdItem = new VideoAdItem(adItemJson);
            return new VideoAdPresenter(context, videoAdItem, new CacheService(context),
                    BitmapCache.getCache(this.context), builderCallback, dataProvider);
        }

        ImageAdItem imageAdItem = new ImageAdItem(adItemJson);
        return new ImageNativeAdManager(context, imageAdItem, BitmapCache.getCache(this.context), builderCallback);
    }

    /**
     * Probes by catching JSONException, so a missing asset object also counts as not video and
     * then throws later in ImageAdItem.
     */
    private boolean isVideoAd(JSONObject adItemJson) {
        try {
            adItemJson.getJSONObject("asset").getString("vasttag");
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

}
