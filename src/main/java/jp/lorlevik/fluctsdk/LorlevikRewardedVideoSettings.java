/*
 * Instances come only from the Builder or from a Parcel, since the constructor is private, and
 * once built their map is never handed out, only copies of it. isActive looks up the map by
 * rewarded video class name. equals and hashCode cover both flags and the whole map. The Parcel
 * form writes the flags, then the entry count, then each name and flag, and createFromParcel reads
 * them back in that same order, so the two methods must change together.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

/**
 * How rewarded video runs: test mode, debug mode, and which ad networks' creatives may be used
 * (each network is active unless the app turns it off). Equal settings have equal hash codes, as
 * the SDK accepts only one set of settings per process. It travels in Bundles, so it is
 * Parcelable.
 */
public final class LorlevikRewardedVideoSettings implements Parcelable {
    private final boolean testMode;
    private final boolean debugMode;
    /** Rewarded video class name of each network, to whether it is active. */
    @NonNull
    private final Map<String, Boolean> adNetworkStatus;

    private LorlevikRewardedVideoSettings(boolean testMode, boolean debugMode, @NonNull Map<String, Boolean> adNetworkStatus) {
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.adNetworkStatus = adNetworkStatus;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isActive(String className) {
        // Only an explicit false turns a network off: a class name missing from the map gives
        // null, which is not Boolean.FALSE, so that network counts as active.
        return !Boolean.FALSE.equals(adNetworkStatus.get(className));
    }

    /**
     * Each network's rewarded video class name, to whether it is active.
     */
    @NonNull
    public Map<String, Boolean> getAdNetworkStatus() {
        // Returns a copy, so a caller's changes never reach these settings.
        return new LinkedHashMap<>(adNetworkStatus);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LorlevikRewardedVideoSettings)) {
            return false;
        }
        LorlevikRewardedVideoSettings other = (LorlevikRewardedVideoSettings) o;
        return testMode == other.testMode && debugMode == other.debugMode && adNetworkStatus.equals(other.adNetworkStatus);
    }

    @Override
    public int hashCode() {
        // This is the usual 31-based hash over the three fields; with testMode true (1231) and
        // debugMode false (1237) it is 31 * (31 * 1231 + 1237) = 1221338, plus the map's hash.
        return 31 * (31 * Boolean.hashCode(testMode) + Boolean.hashCode(debugMode)) + adNetworkStatus.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(testMode ? 1 : 0);
        dest.writeInt(debugMode ? 1 : 0);
        // The count goes first so that createFromParcel knows how many name and flag pairs follow;
        // every value must be non-null, because it is unboxed below.
        dest.writeInt(adNetworkStatus.size());
        for (Map.Entry<String, Boolean> entry : adNetworkStatus.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue() ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LorlevikRewardedVideoSettings> CREATOR = new Creator<LorlevikRewardedVideoSettings>() {
        @Override
        public LorlevikRewardedVideoSettings createFromParcel(Parcel in) {
            boolean testMode = in.readInt() != 0;
            boolean debugMode = in.readInt() != 0;
            // A LinkedHashMap keeps the entries in the order they were written.
            Map<String, Boolean> status = new LinkedHashMap<>();
            for (int i = in.readInt(); i > 0; i--) {
                status.put(in.readString(), in.readInt() != 0);
            }
            return new LorlevikRewardedVideoSettings(testMode, debugMode, status);
        }

        @Override
        public LorlevikRewardedVideoSettings[] newArray(int size) {
            return new LorlevikRewardedVideoSettings[size];
        }
    };

    public static class Builder {
        private boolean testMode;
        private boolean debugMode;
        private final Map<String, Boolean> adNetworkStatus = new LinkedHashMap<>();

        /**
         * Every known network starts active, so a network is only turned off through
         * adNetworkActive(network, false).
         */
        public Builder() {
            for (AdNetwork network : AdNetwork.values()) {
                adNetworkStatus.put(network.getRewardedVideoClassName(), true);
            }
        }

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder adNetworkActive(@NonNull AdNetwork network, boolean active) {
            adNetworkStatus.put(network.getRewardedVideoClassName(), active);
            return this;
        }

        public LorlevikRewardedVideoSettings build() {
            // The map is copied so that later Builder calls do not change settings already built.
            return new LorlevikRewardedVideoSettings(testMode, debugMode, new LinkedHashMap<>(adNetworkStatus));
        }
    }
}
