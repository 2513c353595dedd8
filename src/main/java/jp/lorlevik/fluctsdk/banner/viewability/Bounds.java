/*
 * Holds a fixed rectangle as four edge coordinates, given directly or copied from a Rect, and
 * derives width and height from the edges.
 */
package jp.lorlevik.fluctsdk.banner.viewability;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public class Bounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Bounds(@NonNull Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    /**
     * Right minus left, so (10, 0, 330, 50) gives width 320 and height 50; edges given in reverse
     * order give negative values.
     */
    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }
}
