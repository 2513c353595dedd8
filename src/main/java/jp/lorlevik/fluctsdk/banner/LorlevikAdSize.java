/*
 * Lists the fixed banner sizes and finds one by its layout id string.
 */
package jp.lorlevik.fluctsdk.banner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Banner sizes in dp; the id is the value of the layout attribute {@code app:adSize}.
 */
public enum LorlevikAdSize {
    SIZE_320X50("320x50", 320, 50),
    SIZE_300X250("300x250", 300, 250);

    @NonNull
    public final String id;
    @Nullable
    public final Integer widthInDp;
    @Nullable
    public final Integer heightInDp;

    LorlevikAdSize(@NonNull String id, @Nullable Integer widthInDp, @Nullable Integer heightInDp) {
        this.id = id;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    /**
     * Scans the sizes in order; a null or unknown id such as "728x90" matches none and gives null,
     * since the comparison runs on each size's non-null id.
     */
    @Nullable
    public static LorlevikAdSize fromId(@Nullable String id) {
        for (LorlevikAdSize size : values()) {
            if (size.id.equals(id)) {
                return size;
            }
        }
        return null;
    }
}
