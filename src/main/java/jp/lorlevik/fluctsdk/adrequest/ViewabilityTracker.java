/*
 * Decides when an ad view counts as viewable. A ViewabilityObserver reports changes between in
 * view and out of view, and each change to in view schedules a check after the imp trigger's
 * delay. If the view is still in view when the check runs, the listener fires once. After firing,
 * or after stop, the tracker is inactive: the observer is cleared, pending checks are removed and
 * attachView has no effect.
 */
package jp.lorlevik.fluctsdk.adrequest;

import android.os.Handler;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.core.AdItem;
import jp.lorlevik.fluctsdk.core.ViewabilityObserver;

public class ViewabilityTracker {
    private static final String TAG = "k";

    private final Handler handler;
    private ViewabilityObserver viewabilityObserver;
    private final ViewabilityObserver.ViewabilityThresholds thresholds;
    private final int intervalMillis;
    private final ViewStateObserver stateListener = new ViewStateObserver();
    private final VisibilityCheckTask checkTask = new VisibilityCheckTask();
    private final ViewabilityListener listener;
    private boolean inView = false;
    private boolean active = true;

    /**
     * new Handler() binds to the calling thread's Looper, so this must be constructed on a thread
     * that has one, such as the main thread.
     */
    public ViewabilityTracker(View view, AdItem.ImpTrigger impTrigger, ViewabilityListener listener) {
        this(
                view,
                new ViewabilityObserver.ViewabilityThresholds(
                    impTrigger.getViewablePixelRatio(),
                    impTrigger.getViewablePixelRatio()
                ),
                impTrigger.getViewableDelayMillis(),
                new Handler(),
                listener
        );
    }

    @VisibleForTesting
    ViewabilityTracker(View view,
                       ViewabilityObserver.ViewabilityThresholds thresholds,
                       int intervalMillis,
                       Handler handler,
                       ViewabilityListener listener) {
        viewabilityObserver = new ViewabilityObserver(view, thresholds, stateListener);
        this.thresholds = thresholds;
        this.intervalMillis = intervalMillis;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Clears the old observer first so it stops reporting; inView keeps its last value until the
     * new observer reports.
     */
    public void attachView(View view) {
        if (!active) {
            return;
        }
        viewabilityObserver.clear();
        viewabilityObserver = new ViewabilityObserver(view, thresholds, stateListener);
    }

    public void stop() {
        active = false;
        viewabilityObserver.clear();
        handler.removeCallbacks(checkTask);
    }

    /**
     * A check is posted on each transition to in view, so several can be pending at once.
     */
    void scheduleCheck() {
        handler.postDelayed(checkTask, intervalMillis);
    }

    class VisibilityCheckTask implements Runnable {
        @Override
        public void run() {
            // Only the state at run time matters: a view that left and came back within the delay
            // still fires at the first check.
            if (!inView) {
                return;
            }

            // Deactivates and removes queued checks before notifying, so later in-view changes
            // schedule nothing and the listener is not notified a second time.
            active = false;
            viewabilityObserver.clear();
            handler.removeCallbacks(checkTask);
            listener.onViewable();
        }
    }

    class ViewStateObserver implements ViewabilityObserver.ViewabilityListener {
        @Override
        public void onViewabilityChanged(ViewabilityObserver.ViewState viewState) {
            if (viewState == ViewabilityObserver.ViewState.INVIEW) {
                LorlevikInternalLog.d(TAG, "Became InView");
                inView = true;
                // inView is still recorded after stop or after firing, but no new check is
                // scheduled.
                if (active) {
                    scheduleCheck();
                }
            } else {
                LorlevikInternalLog.d(TAG, "Became OutView");
                inView = false;
            }
        }
    }

    public interface ViewabilityListener {
        void onViewable();
    }
}
