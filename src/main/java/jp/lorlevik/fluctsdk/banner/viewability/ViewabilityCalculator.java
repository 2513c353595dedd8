/*
 * Estimates what fraction of a view's area is on screen inside its activity's content area.
 * getVisibleRatio walks from the view to its activity, window, decor view and content view, clips
 * the content view's screen rectangle to the screen size from ViewMetrics, then intersects that
 * with the view's own rectangle from getViewBounds. The result is the intersection area over the
 * view's measured area, from 0 to 1.
 */
package jp.lorlevik.fluctsdk.banner.viewability;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.shared.ViewUtils;

public class ViewabilityCalculator {
    @NonNull
    private final View view;
    @NonNull
    private final ViewMetrics metrics;

    public ViewabilityCalculator(@NonNull View view, @NonNull ViewMetrics metrics) {
        this.view = view;
        this.metrics = metrics;
    }

    @Nullable
    private Activity getActivity() {
        return ViewUtils.getActivity(view);
    }

    @Nullable
    private Window getWindow() {
        Activity activity = getActivity();
        return activity != null
                ? activity.getWindow()
                : null;
    }

    @Nullable
    private View getDecorView() {
        Window window = getWindow();
        return window != null
                ? window.getDecorView()
                : null;
    }

    @Nullable
    private ViewGroup getContentView() {
        View decorView = getDecorView();
        return decorView != null
                ? decorView.findViewById(android.R.id.content)
                : null;
    }

    @Nullable
    public ViewSize getScreenSize() {
        return metrics.getScreenSize();
    }

    /**
     * The rectangle uses the measured size at the view's position on screen; a view not yet
     * measured gives a zero-size rectangle.
     */
    @NonNull
    public Bounds getViewBounds() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Bounds(location[0], location[1],
                location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }

    public float getVisibleRatio() {
        ViewSize screenSize = getScreenSize();
        final View contentView = getContentView();

        // A view with no reachable activity, or missing screen metrics, counts as not visible at
        // all.
        if (screenSize == null || contentView == null) {
            return 0;
        }

        int[] locationCV = new int[2];
        contentView.getLocationOnScreen(locationCV);
        Rect contentFrame = new Rect(
                locationCV[0], locationCV[1],
                locationCV[0] + contentView.getMeasuredWidth(), locationCV[1] + contentView.getMeasuredHeight());
        // contentの表示エリア
        Rect windowFrame = new Rect(
                contentFrame.left < 0 ? 0 : contentFrame.left,
                contentFrame.top < 0 ? 0 : contentFrame.top,
                contentFrame.right > screenSize.width ? screenSize.width : contentFrame.right,
                contentFrame.bottom > screenSize.height ? screenSize.height : contentFrame.bottom);

        // View自体の表示エリア
        Bounds viewFrame = getViewBounds();

        // View自体の表示エリアと、contentの表示エリアが重なる範囲を求める
        Rect visibleFrame = new Rect(
                viewFrame.left < windowFrame.left ? windowFrame.left : viewFrame.left,
                viewFrame.top < windowFrame.top ? windowFrame.top : viewFrame.top,
                viewFrame.right > windowFrame.right ? windowFrame.right : viewFrame.right,
                viewFrame.bottom > windowFrame.bottom ? windowFrame.bottom : viewFrame.bottom
        );

        // With a 1080x1920 screen and content at (0,72) sized 1080x1848, a view at (0,1800) sized
        // 1080x240 gives a visible frame of (0,1800,1080,1920), so 1080x120 of 1080x240 is visible
        // and the ratio is 0.5.
        float viewFrameArea = viewFrame.getWidth() * viewFrame.getHeight();
        // An axis without overlap gives a negative extent, counted as 0, so that a view off-screen
        // on both axes does not multiply two negatives into a visible area.
        float visibleArea = Math.max(visibleFrame.width(), 0) * Math.max(visibleFrame.height(), 0);

        float ratio = visibleArea / viewFrameArea;
        // Written so that NaN, from a view measured at zero width or height, also gives 0.
        return ratio > 0 ? ratio : 0;
    }
}
