package jp.lorlevik.fluctsdk.shared.vast;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Values for the [KEY] macros of tracking URLs (see vast.MacroReplacer).
 */
public class MacroKeyValue {
    /**
     * A second put of the same key replaces the earlier value.
     */
    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * The value URL-encoded, or null when the key was never put.
     */
    @Nullable
    public String getUrlEncodedVal(String key) {
        String value = values.get(key);
        // Uri.encode escapes everything but letters, digits and a few marks, spaces included.
        return value == null ? null : Uri.encode(value);
    }
}
