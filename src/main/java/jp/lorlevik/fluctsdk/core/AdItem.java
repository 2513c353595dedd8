/*
 * Parses one ad entry's JSON into immutable fields shared by the image and video formats, and
 * leaves the asset to subclasses through getAsset. The constructor reads vendorName, type,
 * priority, two impression triggers under "imp" and three strings under "pkv". Any missing key or
 * wrong type throws JSONException, so a half-built item is never returned. Each trigger goes
 * through parseImpTrigger, which accepts only the viewable-determine type and gathers its tracker
 * URLs through parseTrackers.
 */
package jp.lorlevik.fluctsdk.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdItem {
    private final String vendorName;
    private final String type;
    private final int priority;
    private final ImpTrigger lorlevikImpTrigger;
    private final ImpTrigger vendorImpTrigger;
    private final String pkvPrimary;
    private final String pkvKey;
    private final String pkvValue;

    public AdItem(JSONObject json) throws JSONException {
        this.vendorName = json.getString("vendorName");
        this.type = json.getString("type");
        this.priority = json.getInt("priority");
        // "imp" must contain both lorlevikImp and vendorImp. Each one is parsed with the same rules.
        this.lorlevikImpTrigger = parseImpTrigger(json.getJSONObject("imp").getJSONObject("lorlevikImp"));
        this.vendorImpTrigger = parseImpTrigger(json.getJSONObject("imp").getJSONObject("vendorImp"));
        this.pkvPrimary = json.getJSONObject("pkv").getString("p");
        this.pkvKey = json.getJSONObject("pkv").getString("k");
        this.pkvValue = json.getJSONObject("pkv").getString("v");
    }

    /**
     * Builds one trigger from an "imp" sub-object. triggerType is compared as text with the only
     * enum code "0", so 0 passes and 1 throws. Because only 0 gets through, values()[triggerType]
     * always yields VIEWABLE_DETERMINE.
     */
    private ImpTrigger parseImpTrigger(JSONObject imp) throws JSONException {
        final int triggerType = imp.getInt("triggerType");
        if (!ImpTrigger.TriggerType.VIEWABLE_DETERMINE.getCode().equals(String.valueOf(triggerType)))
            throw new JSONException("unsupported trigger type " + triggerType);

        return new ImpTrigger(
                ImpTrigger.TriggerType.values()[triggerType],
                imp.getInt("viewableDelayMillis"),
                Float.parseFloat(imp.getString("viewablePixelRatio")),
                parseTrackers(imp.getJSONArray("imptrackers")));
    }

    private List<String> parseTrackers(JSONArray trackers) throws JSONException {
        final List<String> impTrackers = new ArrayList<>();
        final int size = trackers.length();
        for (int i = 0; i < size; i++) {
            impTrackers.add(trackers.getString(i));
        }
        return impTrackers;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getType() {
        return type;
    }

    public ImpTrigger getLorlevikImpTrigger() {
        return lorlevikImpTrigger;
    }

    public ImpTrigger getVendorImpTrigger() {
        return vendorImpTrigger;
    }

    public String getPkvPrimary() {
        return pkvPrimary;
    }

    public String getPkvKey() {
        return pkvKey;
    }

    public String getPkvValue() {
        return pkvValue;
    }

    public abstract NativeAdAssets getAsset();

    /**
     * Holds when a tracker counts the ad as viewed (how long it must stay visible and what share
     * of its pixels must show) plus the URLs to hit afterwards. The list is kept as passed,
     * without a copy.
     */
    public static class ImpTrigger {

        private final TriggerType triggerType;

        private final int viewableDelayMillis;

        private final float viewablePixelRatio;

        private final List<String> impTrackers;

        public ImpTrigger(TriggerType triggerType, int viewableDelayMillis, float viewablePixelRatio, List<String> impTrackers) {
            this.triggerType = triggerType;
            this.viewableDelayMillis = viewableDelayMillis;
            this.viewablePixelRatio = viewablePixelRatio;
            this.impTrackers = impTrackers;
        }

        public int getViewableDelayMillis() {
            return viewableDelayMillis;
        }

        public float getViewablePixelRatio() {
            return viewablePixelRatio;
        }

        public List<String> getImpTrackers() {
            return impTrackers;
        }

        /**
         * Each constant's code is the text that the JSON triggerType is matched against. Constant
         * order must follow the numeric code, because parseImpTrigger indexes values() by it.
         */
        enum TriggerType {
            VIEWABLE_DETERMINE("0"),
            ;
            private final String code;

            TriggerType(String code) {
                this.code = code;
            }

            String getCode() {
                return code;
            }
        }
    }

}
