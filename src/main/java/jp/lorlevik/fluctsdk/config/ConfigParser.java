/*
 * Turns a JSON reward configuration into a RewardConfig. parse reads the two top-level flags and
 * the creatives array. buildConfig then converts each creative through NetworkInfoFactory with the
 * registered ParamsMappers, reporting and skipping any creative that fails. Finally it drops
 * creatives whose class is not active in the local settings, unless the config says to ignore
 * those settings.
 */
package jp.lorlevik.fluctsdk.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    private final LorlevikRewardedVideoSettings settings;
    private final NetworkInfo.NetworkInfoFactory factory;

    @NonNull
    private final List<NetworkInfo.ParamsMapper> mappers;

    @NonNull
    private final Set<String> allowedClassNames;

    public interface ParseErrorListener {
        void onParseError(@Nullable JSONObject creativeJson, Exception ex);
    }

    /**
     * Optional; when it is null, rejected creatives are skipped without any report.
     */
    private @Nullable
    ParseErrorListener errorListener;

    public ConfigParser(LorlevikRewardedVideoSettings settings,
                        @NonNull List<NetworkInfo.ParamsMapper> mappers,
                        @NonNull Set<String> allowedClassNames) {
        this.settings = settings;
        this.factory = new NetworkInfo.NetworkInfoFactory();
        this.mappers = mappers;
        this.allowedClassNames = allowedClassNames;
    }

    /**
     * A missing or non-boolean flag or a missing creatives array throws JSONException here and
     * fails the whole parse, unlike an error inside a single creative.
     */
    public RewardConfig parse(String json) throws JSONException {
        JSONObject rootJson = new JSONObject(json);
        boolean ignoreLocalSettings = rootJson.getBoolean("ignore_local_settings");
        boolean opportunityBased = rootJson.getBoolean("opportunity_based");
        return buildConfig(ignoreLocalSettings, opportunityBased, rootJson.getJSONArray("creatives"));
    }

    private RewardConfig buildConfig(boolean ignoreLocalSettings, boolean opportunityBased, JSONArray creatives) {
        List<NetworkInfo> networkList = new ArrayList<>();
        int creativeCount = creatives.length();
        for (int i = 0; i < creativeCount; i++) {
            // Declared outside the try so the listener can receive it; it is still null when
            // element i is not a JSON object.
            JSONObject creativeJson = null;
            try {
                creativeJson = creatives.getJSONObject(i);
                String libraryClassName = creativeJson.getString("class_name");
                // A class name absent from the allowed set is treated like malformed JSON, so it
                // takes the same report-and-skip path.
                if (!allowedClassNames.contains(libraryClassName)) throw new JSONException("invalid class_name");
                NetworkInfo networkInfo = this.factory.create(creativeJson, this.mappers);
                networkList.add(networkInfo);
            } catch (JSONException ex) {
                if (errorListener != null) {
                    errorListener.onParseError(creativeJson, ex);
                }
            }
        }
        List<NetworkInfo> filteredNetworks = networkList;
        // Example: with three creatives where the second has a disallowed class_name, two remain
        // in networkList; if one of those is not active in settings, only one reaches
        // RewardConfig. Order is kept.
        if (!ignoreLocalSettings) {
            filteredNetworks = new ArrayList<>();
            for (NetworkInfo networkInfo : networkList) {
                if (this.settings.isActive(networkInfo.getClassName())) {
                    filteredNetworks.add(networkInfo);
                }
            }
        }
        return new RewardConfig(ignoreLocalSettings, opportunityBased, filteredNetworks);
    }

    public void setErrorListener(ParseErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
