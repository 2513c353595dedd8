/*
 * Converts between pixels and density-independent pixels using the display density of the Context
 * it is built with. It also turns a LorlevikAdSize's dp width and height into pixel sizes.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.banner.LorlevikAdSize;

public class AdSizeConverter {
    @NonNull
    private final Context context;

    /**
     * @param context Android context
     */
    AdSizeConverter(@NonNull Context context) {
        this.context = context;
    }

    /**
     * @param px
     * @return dp
     */
    public float pxToDp(int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Float division keeps the fraction: 300 px at density 2.0 gives 150.0 dp.
        return px / metrics.density;
    }

    /**
     * @param dp
     * @return px
     */
    @VisibleForTesting
    int dpToPx(@Nullable Integer dp) {
        // A null dp fails here with a message rather than with an unboxing error on the
        // multiplication below.
        if (dp == null) throw new NullPointerException("Anomaly argument detected!");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates toward zero: 33 dp at density 1.5 is 49.5, which is returned as 49.
        return (int) (dp * metrics.density);
    }

    /**
     * @param size LorlevikAdSize
     * @return px
     */
    public int getWidthPx(@NonNull LorlevikAdSize size) {
        return dpToPx(size.widthInDp);
    }

    /**
     * @param size LorlevikAdSize
     * @return px
     */
    public int getHeightPx(@NonNull LorlevikAdSize size) {
        return dpToPx(size.heightInDp);
    }
}
