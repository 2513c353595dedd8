/*
 * Reports changes in a view's on-screen state to one listener: visible ratio, whether its activity
 * is in the background, whether it is shown, and whether it is detached. startTracking hooks a
 * draw listener on the decor view and lifecycle callbacks on the application; each draw, resume or
 * pause recomputes all four values and calls the listener only when one differs from the last
 * snapshot. Destroying the host activity unhooks both through stopTracking. Snapshots are recorded
 * even with no listener set, so set the listener before tracking starts.
 */
package jp.lorlevik.fluctsdk.banner.viewability;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.ViewUtils;

/**
 * Viewの表示状態の変化を追跡する
 */
public class ViewabilityTracker {
    public interface ViewabilityListener {
        void onViewabilityChanged(float visibleRatio, boolean isInBackground, boolean isShown, boolean isDetached);
    }

    @NonNull
    private final View view;
    @NonNull
    private final ViewabilityCalculator calculator;

    @Nullable
    private ViewabilityListener listener;

    /**
     * Snapshot of the last computed values; null means nothing has been computed yet, which makes
     * the next comparison report a change.
     */
    @Nullable
    private Float lastRatio;
    @Nullable
    private Boolean lastInBackground;
    @Nullable
    private Boolean lastShown;
    @Nullable
    private Boolean lastDetached;

    /**
     * Runs on each draw pass of the decor view's tree, so a view moved by scrolling or layout is
     * re-evaluated on the next frame.
     */
    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            notifyIfChanged(null);
        }
    };

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        // Callbacks arrive for every activity in the application, so each checks that it concerns
        // the activity hosting the view; resume and pause pass the background state explicitly
        // instead of reading the lifecycle.
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (getActivity() == activity) {
                notifyIfChanged(false);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (getActivity() == activity) {
                notifyIfChanged(true);
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (getActivity() == activity) {
                stopTracking();
            }
        }
    };

    public ViewabilityTracker(@NonNull View view) {
        this(view, new ViewMetrics(view));
    }

    public ViewabilityTracker(@NonNull View view, @NonNull ViewMetrics metrics) {
        this.view = view;
        this.calculator = new ViewabilityCalculator(view, metrics);
    }

    /**
     * A null argument means the background state is read from the activity's lifecycle.
     */
    private void notifyIfChanged(@Nullable Boolean isInBG) {
        Boolean isInBackground = isInBG != null
                ? isInBG
                : isInBackground();
        float ratio = calculator.getVisibleRatio();
        boolean isShown = isShown();
        boolean isDetached = isDetached();

        try {
            // ObjectsCompat.equals treats a null snapshot as different from any value, so the
            // first call after construction or reset always reports, and any change in the ratio,
            // however small, reports too.
            if (!ObjectsCompat.equals(lastRatio, ratio)
                    || !ObjectsCompat.equals(lastInBackground, isInBackground)
                    || !ObjectsCompat.equals(lastShown, isShown)
                    || !ObjectsCompat.equals(lastDetached, isDetached)) {
                if (listener != null) {
                    listener.onViewabilityChanged(ratio, isInBackground, isShown, isDetached);
                }
            }
        } finally {
            // Updating in finally records the snapshot even if the listener throws, so the same
            // state is not delivered twice.
            lastRatio = ratio;
            lastInBackground = isInBackground;
            lastShown = isShown;
            lastDetached = isDetached;
        }
    }

    private boolean isInBackground() {
        Activity activity = getActivity();
        // Only a FragmentActivity's lifecycle is consulted; any other host counts as foreground. A
        // state below RESUMED, such as STARTED, counts as background.
        if (activity instanceof FragmentActivity) {
            return !((FragmentActivity) activity)
                    .getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED);
        } else {
            return false;
        }
    }

    private boolean isShown() {
        return view.isShown();
    }

    private boolean isDetached() {
        return LorlevikUtils.isDetached(view);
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
    private ViewTreeObserver getViewTreeObserver() {
        View decorView = getDecorView();
        return decorView != null
                ? decorView.getViewTreeObserver()
                : null;
    }

    @Nullable
    private Application getApplication() {
        Activity activity = getActivity();
        return activity != null
                ? activity.getApplication()
                : null;
    }

    public void setListener(@Nullable ViewabilityListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false and registers nothing when no activity can be reached from the view.
     */
    public boolean startTracking() {
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();

        if (observer != null && application != null) {
            observer.addOnDrawListener(drawListener);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reaches the observer and application through the view's activity again, so it returns false
     * and unregisters nothing when that activity can no longer be reached.
     */
    public boolean stopTracking() {
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();

        if (observer != null && application != null) {
            observer.removeOnDrawListener(drawListener);
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public ViewSize getScreenSize() {
        return calculator.getScreenSize();
    }

    @NonNull
    public Bounds getBounds() {
        return calculator.getViewBounds();
    }

    /**
     * Clearing the snapshot makes the following notifyIfChanged report the current state to the
     * listener even if nothing changed.
     */
    public void reset() {
        lastRatio = null;
        lastInBackground = null;
        lastShown = null;
        lastDetached = null;
        notifyIfChanged(null);
    }
}
