/*
 * Holds the values for one bid request as immutable public fields and serializes them to a flat
 * JSON object with short keys. The twelve required values are put unconditionally. The six
 * optional ones are added only when non-null, so a missing optional value is left out rather than
 * written as a JSON null. toString returns that same JSON text.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class BidRequestParams {
    @NonNull
    public final String deliveryType;
    @NonNull
    public final String ifa;
    /**
     * The only non-string value; it is written as a JSON boolean under the key lmt.
     */
    public final boolean limitAdTracking;

    @NonNull
    public final String bundle;
    @NonNull
    public final String sdkVersion;
    @NonNull
    public final String osVersion;
    @NonNull
    public final String appVersion;
    @NonNull
    public final String deviceModel;
    @NonNull
    public final String networkType;
    @NonNull
    public final String mimes;
    @NonNull
    public final String apiFrameworks;
    @NonNull
    public final String availableStorage;

    // Optional (no default)
    @Nullable
    public final String width;
    @Nullable
    public final String height;
    @Nullable
    public final String deviceWidth;
    @Nullable
    public final String deviceHeight;
    @Nullable
    public final String mobileNetworkCode;
    @Nullable
    public final String mobileCountryCode;

    /**
     * Takes the values in field declaration order and stores them as given, with no validation.
     */
    public BidRequestParams(
            @NonNull String deliveryType, @NonNull String ifa, boolean limitAdTracking,
            @NonNull String bundle, @NonNull String sdkVersion,
            @NonNull String osVersion, @NonNull String appVersion, @NonNull String deviceModel,
            @NonNull String networkType,
            @NonNull String mimes, @NonNull String apiFrameworks, @NonNull String availableStorage,
            @Nullable String width, @Nullable String height,
            @Nullable String deviceWidth, @Nullable String deviceHeight,
            @Nullable String mobileNetworkCode, @Nullable String mobileCountryCode) {
        this.deliveryType = deliveryType;
        this.ifa = ifa;
        this.limitAdTracking = limitAdTracking;
        this.bundle = bundle;
        this.sdkVersion = sdkVersion;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
        this.networkType = networkType;
        this.mimes = mimes;
        this.apiFrameworks = apiFrameworks;
        this.availableStorage = availableStorage;
        this.width = width;
        this.height = height;
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
        this.mobileNetworkCode = mobileNetworkCode;
        this.mobileCountryCode = mobileCountryCode;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        // A new object is built on each call, so callers may change the result without affecting
        // this instance.
        JSONObject j = new JSONObject();
        j.put("deliveryType", deliveryType);
        j.put("ifa", ifa);
        j.put("lmt", limitAdTracking);
        j.put("bundle", bundle);
        j.put("sv", sdkVersion);
        j.put("osv", osVersion);
        j.put("apv", appVersion);
        j.put("dm", deviceModel);
        j.put("ns", networkType);
        j.put("mimes", mimes);
        j.put("api", apiFrameworks);
        j.put("asc", availableStorage);
        // Each optional key is added only when its field is non-null. With width "320" and height
        // null, the object gets "w":"320" and no "h" key. Because the values are strings, they are
        // written as JSON strings, not numbers.
        if (width != null) {
            j.put("w", width);
        }
        if (height != null) {
            j.put("h", height);
        }
        if (deviceWidth != null) {
            j.put("devicew", deviceWidth);
        }
        if (deviceHeight != null) {
            j.put("deviceh", deviceHeight);
        }
        if (mobileNetworkCode != null) {
            j.put("mnc", mobileNetworkCode);
        }
        if (mobileCountryCode != null) {
            j.put("mcc", mobileCountryCode);
        }
        return j;
    }

    @NonNull
    @Override
    public String toString() {
        // toJson declares the checked JSONException, which toString cannot throw, so the exception
        // is rethrown wrapped in a RuntimeException.
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
