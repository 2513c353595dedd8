/*
 * Lists the supported MRAID versions with numeric codes and joins those codes, as strings, into
 * one comma-separated request value.
 */
package jp.lorlevik.fluctsdk.banner.delegate.request;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public enum MraidVersion {

    MRAID2(5),
    MRAID3(6);

    private final int value;

    MraidVersion(int value) {
        this.value = value;
    }

    @NonNull
    public String getVersionString() {
        return String.valueOf(value);
    }

    @NonNull
    public static String joinValues() {
        // Collected in a HashSet, so duplicates collapse and the joined order follows set
        // iteration, not declaration order.
        Set<String> versions = new HashSet<>();
        for (MraidVersion v : values()) {
            versions.add(v.getVersionString());
        }
        return LorlevikUtils.join(",", versions);
    }
}
