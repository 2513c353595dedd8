/*
 * Models one creative from the reward configuration and builds it from JSON.
 * NetworkInfoFactory.create reads the common fields (class name, priority, load order, type,
 * optional impression URL and the pkv triple). It then fills the params map from the first
 * ParamsMapper registered for that class name or, if none matches, by copying every entry of the
 * creative's data object. The mappers shape params for each ad network. A JSONException anywhere
 * aborts only that creative, because ConfigParser catches it for each element.
 */
package jp.lorlevik.fluctsdk.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.AdNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配信設定に含まれるクリエイティブのモデルクラス
 */
public class NetworkInfo {
    private final String className;
    private final int priority;
    private final int loadOrder;
    /**
     * Set only for ADNW creatives; VAST creatives keep null.
     */
    private final @Nullable String impUrl;
    private final String pkvP;
    private final String pkvK;
    private final String pkvV;
    /**
     * Network-specific settings, produced by a matching ParamsMapper or copied from the creative's
     * data object.
     */
    private final Map<String, String> params;
    private final NetworkType type;

    private NetworkInfo(String className, int priority, int loadOrder,
                         @Nullable String impUrl, String pkvP, String pkvK, String pkvV,
                         Map<String, String> params, NetworkType type) {
        this.className = className;
        this.priority = priority;
        this.loadOrder = loadOrder;
        this.impUrl = impUrl;
        this.pkvP = pkvP;
        this.pkvK = pkvK;
        this.pkvV = pkvV;
        this.params = params;
        this.type = type;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getClassName() {
        return className;
    }

    public int getPriority() {
        return priority;
    }

    public @Nullable
    String getImpUrl() {
        return impUrl;
    }

    public String getPkvP() {
        return pkvP;
    }

    public String getPkvK() {
        return pkvK;
    }

    public String getPkvV() {
        return pkvV;
    }

    public NetworkType getType() {
        return type;
    }

    /**
     * Builds a NetworkInfo from one creative's JSON, with params from the first matching mapper
     * or else copied from "data".
     */
    public static class NetworkInfoFactory {
        @NonNull
        public NetworkInfo create(JSONObject networkJson, @NonNull List<ParamsMapper> mappers) throws JSONException {
            String className = networkJson.getString("class_name");
            int priority = networkJson.getInt("priority");
            int loadOrder = networkJson.getInt("load_order");
            // valueOf throws IllegalArgumentException for an unknown type; it is turned into a
            // JSONException, so ConfigParser skips just this creative.
            NetworkType type;
            try {
                type = NetworkType.valueOf(networkJson.getString("type"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("invalid type");
            }
            String impUrl = null;
            // imp_url is required for ADNW and not read at all for VAST, so a VAST creative
            // without it still parses.
            if (type == NetworkType.ADNW)
                impUrl = networkJson.getString("imp_url");
            // The pkv object and its p, k and v strings are mandatory for every type; any missing
            // one throws JSONException.
            String pkvP = networkJson.getJSONObject("pkv").getString("p");
            String pkvK = networkJson.getJSONObject("pkv").getString("k");
            String pkvV = networkJson.getJSONObject("pkv").getString("v");

            Map<String, String> params = new HashMap<>();

            // Only the first mapper whose class name matches is used, and its map replaces the
            // empty default entirely rather than merging with data.
            for (ParamsMapper mapper : mappers) {
                if (className.equals(mapper.getRewardedVideoClassName())) {
                    params = mapper.buildParams(networkJson);
                    return build(className, priority, loadOrder, impUrl, pkvP, pkvK, pkvV, params, type);
                }
            }
            // Fallback when no mapper matches: every key of data is copied as a string, and a
            // missing data object throws JSONException.
            Iterator<String> iterator = networkJson.getJSONObject("data").keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                params.put(key, networkJson.getJSONObject("data").getString(key));
            }

            return build(className, priority, loadOrder, impUrl, pkvP, pkvK, pkvV, params, type);
        }

        /**
         * Thin wrapper over the private constructor; it does no validation of its arguments.
         */
        @NonNull
        public NetworkInfo build(String className, int priority, int loadOrder,
                                  @Nullable String impUrl, String pkvP, String pkvK, String pkvV,
                                  Map<String, String> params, NetworkType type) {
            return new NetworkInfo(className, priority, loadOrder, impUrl, pkvP, pkvK, pkvV, params, type);
        }
    }

    /**
     * Implementations are matched to creatives by exact equality between getRewardedVideoClassName
     * and the creative's class_name.
     */
    public interface ParamsMapper {
        @NonNull
        Map<String, String> buildParams(@NonNull JSONObject networkInfo) throws JSONException;

        @NonNull
        String getRewardedVideoClassName();
    }

    /**
     * Keeps all data entries and adds the pkv values under p, k and v.
     */
    public static class LorlevikParamsMapper implements ParamsMapper {
        @Override
        @NonNull
        public Map<String, String> buildParams(@NonNull JSONObject networkJson) throws JSONException {
            Map<String, String> params = new HashMap<>();
            for (Iterator<String> iterator = networkJson.getJSONObject("data").keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                params.put(key, networkJson.getJSONObject("data").getString(key));
            }
            // Written after the data copy, so these overwrite any data key named p, k or v.
            params.put("p", networkJson.getJSONObject("pkv").getString("p"));
            params.put("k", networkJson.getJSONObject("pkv").getString("k"));
            params.put("v", networkJson.getJSONObject("pkv").getString("v"));
            return params;
        }

        @Override
        @NonNull
        public String getRewardedVideoClassName() {
            return AdNetwork.LORLEVIK.getRewardedVideoClassName();
        }
    }

    /**
     * Keeps only app_id and zone_id from data, plus the all_zone_ids array joined by commas; other
     * data keys are dropped. Example: all_zone_ids ["z1","z2"] gives all_zone_ids_processed
     * "z1,z2".
     */
    public static class AdColonyParamsMapper implements ParamsMapper {
        @Override
        public Map<String, String> buildParams(@NonNull JSONObject networkInfo) throws JSONException {
            Map<String, String> buildData = new HashMap<>();

            JSONObject data = networkInfo.getJSONObject("data");
            buildData.put("app_id", data.getString("app_id"));
            buildData.put("zone_id", data.getString("zone_id"));

            List<String> keyList = new LinkedList<>();
            JSONArray idsArray = data.getJSONArray("all_zone_ids");
            for (int j = 0; j < idsArray.length(); j++) {
                keyList.add(idsArray.getString(j));
            }
            buildData.put("all_zone_ids_processed", LorlevikUtils.join(",", keyList));
            return buildData;
        }

        @Override
        public String getRewardedVideoClassName() {
            return AdNetwork.AD_COLONY.getRewardedVideoClassName();
        }
    }

    /**
     * Builds the same three entries as AdColonyParamsMapper but is selected for the Corsa class
     * name; a missing app_id, zone_id or all_zone_ids throws JSONException.
     */
    public static class CorsaParamsMapper implements ParamsMapper {
        @Override
        @NonNull
        public Map<String, String> buildParams(@NonNull JSONObject networkInfo) throws JSONException {
            Map<String, String> buildData = new HashMap<>();

            JSONObject data = networkInfo.getJSONObject("data");
            buildData.put("app_id", data.getString("app_id"));
            buildData.put("zone_id", data.getString("zone_id"));

            List<String> keyList = new LinkedList<>();
            JSONArray idsArray = data.getJSONArray("all_zone_ids");
            for (int j = 0; j < idsArray.length(); j++) {
                keyList.add(idsArray.getString(j));
            }
            buildData.put("all_zone_ids_processed", LorlevikUtils.join(",", keyList));
            return buildData;
        }

        @NonNull
        @Override
        public String getRewardedVideoClassName() {
            return AdNetwork.AD_CORSA.getRewardedVideoClassName();
        }
    }

    /**
     * Copies all data entries, then sets sdk_key to a fixed string, which replaces any sdk_key
     * supplied in data.
     */
    public static class AppLovinParamsMapper implements ParamsMapper {
        @Override
        @NonNull
        public Map<String, String> buildParams(@NonNull JSONObject networkJson) throws JSONException {
            Map<String, String> params = new HashMap<>();
            for (Iterator<String> iterator = networkJson.getJSONObject("data").keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                params.put(key, networkJson.getJSONObject("data").getString(key));
            }
            params.put("sdk_key", "YOUR_APPLOVIN_SDK_KEY");
            return params;
        }

        @Override
        @NonNull
        public String getRewardedVideoClassName() {
            return AdNetwork.APP_LOVIN.getRewardedVideoClassName();
        }
    }

    /**
     * create resolves the JSON type with valueOf, so only the exact constant names ADNW and VAST
     * are accepted, and case matters.
     */
    public enum NetworkType {
        ADNW("ADNW"),
        VAST("VAST");

        private String value;

        NetworkType(String value) {
            this.value = value;
        }
    }
}
