package jp.lorlevik.fluctsdk.adrequest;

import android.os.Handler;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.core.AdItem;

/**
 * Calls onViewable once, after the view has been in view for the set interval. After that, or
 * after stop(), it is inactive for good.
 */
public class ViewabilityTracker {
    private static final String TAG = "k";

    private final Handler handler;
    private jp.lorlevik.fluctsdk.core.ViewabilityObserver helper;
    private final jp.lorlevik.fluctsdk.core.ViewabilityObserver.ViewabilityThresholds viewConfig;
    private final int intervalMillis;
    private final ViewStateObserver observer = new ViewStateObserver();
    private final VisibilityCheckTask runnable = new VisibilityCheckTask();
    private final ViewabilityListener listener;
    private boolean inView = false;
    private boolean active = true;

    public ViewabilityTracker(View view, AdItem.ImpTrigger impTrigger, ViewabilityListener listener) {
        // The same pixel ratio is used for both thresholds.
        this(
                view,
                new jp.lorlevik.fluctsdk.core.ViewabilityObserver.ViewabilityThresholds(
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
                       jp.lorlevik.fluctsdk.core.ViewabilityObserver.ViewabilityThresholds viewConfig,
                       int intervalMillis,
                       Handler handler,
                       ViewabilityListener listener) {
        helper = new jp.lorlevik.fluctsdk.core.ViewabilityObserver(view, viewConfig, observer);
        this.viewConfig = viewConfig;
        this.intervalMillis = intervalMillis;
        this.handler = handler;
        this.listener = listener;
    }

    public void attachView(View view) {
        // Once inactive, a new view is ignored so tracking cannot restart.
        if (!active) {
            return;
        }
        // The old observer is cleared first so it stops reporting state changes to this tracker.
        helper.clear();
        helper = new jp.lorlevik.fluctsdk.core.ViewabilityObserver(view, viewConfig, observer);
    }

    public void stop() {
        active = false;
        helper.clear();
        handler.removeCallbacks(runnable);
    }

    /**
     * Each switch into view posts another check. Any check that runs while in view fires
     * onViewable, so a check posted earlier can fire sooner than a full interval after the latest
     * switch into view.
     */
    void scheduleCheck() {
        handler.postDelayed(runnable, intervalMillis);
    }

    class VisibilityCheckTask implements Runnable {
        @Override
        public void run() {
            // The view left before the delay ran out; the next switch into view posts a new check.
            if (!inView) {
                return;
            }

            // Marked inactive before calling the listener, so other pending checks or state
            // changes cannot fire it again.
            active = false;
            helper.clear();
            handler.removeCallbacks(runnable);
            listener.onViewable();
        }
    }

    class ViewStateObserver implements jp.lorlevik.fluctsdk.core.ViewabilityObserver.ViewabilityListener {
        @Override
        public void onViewabilityChanged(jp.lorlevik.fluctsdk.core.ViewabilityObserver.ViewState viewState) {
            if (viewState == jp.lorlevik.fluctsdk.core.ViewabilityObserver.ViewState.INVIEW) {
                LorlevikInternalLog.d(TAG, "Became InView");
                inView = true;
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
