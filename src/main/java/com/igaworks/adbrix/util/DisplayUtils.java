package com.igaworks.adbrix.util;

import android.content.Context;

public class DisplayUtils {

    /** Density-independent pixels to pixels of this screen, rounded to the nearest or else cut down. */
    public static int toPixels(Context context, int dp, boolean round) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        // For example, 10 dp at density 1.5 is 15 px. At 1.5, 3 dp is 4.5, which gives 5 rounded
        // and 4 cut.
        return round ? Math.round(px) : (int) px;
    }
}
