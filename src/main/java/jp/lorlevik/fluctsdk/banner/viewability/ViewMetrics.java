package jp.lorlevik.fluctsdk.banner.viewability;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Sizes around a view, in px: the view's own and the screen's, the latter in the coordinates of
 * getLocationOnScreen.
 */
public class ViewMetrics {
    @NonNull
    private final View view;

    public ViewMetrics(@NonNull View view) {
        this.view = view;
    }

    /**
     * The view's measured size, or null until it has one.
     */
    @Nullable
    public ViewSize getSize() {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // Zero until measured or when collapsed, so a 0 width or height gives null, not an empty
        // size.
        return width > 0 && height > 0 ? new ViewSize(width, height) : null;
    }

    @Nullable
    public ViewSize getScreenSize() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Never null despite the annotation; taken from the view's display metrics.
        return new ViewSize(metrics.widthPixels, metrics.heightPixels);
    }
}
