/*
 * Watches whether a view is on screen and reports only transitions between INVIEW and OUTVIEW,
 * using separate thresholds for entering and leaving. The constructor puts a pre-draw listener on
 * the content root's ViewTreeObserver and an attach-state listener on the view. The first pre-draw
 * that happens while the view is attached and the observer is in STOP sets STARTED and starts a
 * check task that reposts itself on the handler every 100ms. The task sets STOP when the window is
 * not visible, and a detach does the same; a later pre-draw can then start it again. clear() ends
 * the observing for good, and it is also called when the view has been garbage-collected.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;

/**
 * 要素が画面に表示されている状態を監視する
 */
public class ViewabilityObserver {
    public static final String TAG = "x";
    /**
     * Held weakly, so the observer does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final ViewabilityThresholds thresholds;
    private final VisibilityChecker checker;
    private final ViewabilityListener listener;
    private final ViewabilityCheckTask checkTask;
    private final Handler handler;
    private WeakReference<ViewTreeObserver> treeObserverRef;
    private WeakReference<View> rootViewRef = new WeakReference<>(null);
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private View.OnAttachStateChangeListener attachStateListener;
    /**
     * Starts as OUTVIEW, so the first callback can only report INVIEW.
     */
    private ViewState viewState = ViewState.OUTVIEW;
    private ObserverState observerState;

    /**
     * @param view 監視したい要素
     * @param thresholds inviewと判断する閾値
     * @param listener viewabilityの現在の状態を受け取る
     */
    public ViewabilityObserver(View view, ViewabilityThresholds thresholds,
                               ViewabilityListener listener) {
        // A Handler made with no arguments is bound to the looper of the thread that builds the
        // observer, and the checks run on that thread.
        this(view, thresholds, new VisibilityChecker(), new Handler(), listener);
    }

    @VisibleForTesting
    ViewabilityObserver(View view, ViewabilityThresholds thresholds,
                        VisibilityChecker checker, Handler handler,
                        ViewabilityListener listener) {
        this.listener = listener;
        this.viewRef = new WeakReference<>(view);
        this.thresholds = thresholds;
        this.checker = checker;
        this.checkTask = new ViewabilityCheckTask();
        this.handler = handler;
        this.treeObserverRef = new WeakReference<>(null);
        this.observerState = ObserverState.STOP;
        if (view != null) {
            // 引数のviewがnullの場合は起動しない
            //
            // この場合呼び出し元は正しい動作を期待してはいけない
            observe(view.getContext(), view);
        }
    }

    /**
     * Start observing view attached to window.
     *
     * This may not called on alive ViewTreeObserver.
     */
    @VisibleForTesting
    void observe(Context context, final View view) {
        // Returns early while a stored tree observer is still reachable, so the listeners are not
        // registered twice.
        if (treeObserverRef.get() != null) {
            return;
        }

        // With no root found, nothing is registered and the state stays STOP, so no check ever
        // runs.
        final View rootView = DeviceInfo.findContentView(context, view);

        if (rootView == null) {
            return;
        }

        final ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
        treeObserverRef = new WeakReference<>(treeObserver);
        rootViewRef = new WeakReference<>(rootView);
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Pre-draw fires on every frame. This check keeps a second loop from being
                // scheduled while one is running (STARTED) and stops any restart after clear
                // (CLEARED). Returning true always lets the frame draw.
                if (observerState == ObserverState.CLEARED || observerState == ObserverState.STARTED) {
                    return true;
                }
                // A view without a window token is not attached yet, so starting waits for a later
                // frame.
                if (view.getWindowToken() == null) {
                    return true;
                }
                LorlevikInternalLog.d(TAG, "Start ViewabilityObserver: instance %d", ViewabilityObserver.this.hashCode());
                observerState = ObserverState.STARTED;
                handler.postDelayed(checkTask, 100);
                return true;
            }
        };
        treeObserver.addOnPreDrawListener(preDrawListener);

        attachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                LorlevikInternalLog.d(TAG, "Detached from window. Stop ViewabilityObserver: instance %d",
                    ViewabilityObserver.this.hashCode());
                // Only the state changes here. The task already queued sees STOP on its next run
                // and does not repost itself.
                observerState = ObserverState.STOP;
            }
        };
        view.addOnAttachStateChangeListener(attachStateListener);
    }

    /**
     * Stop all observing.
     */
    public void clear() {
        LorlevikInternalLog.d(TAG, "Clear ViewabilityObserver: instance %d", hashCode());
        // CLEARED is final: both listeners are removed, so a later detach cannot turn it back into
        // STOP and the root view no longer holds the view. The root's current tree observer is
        // used, as the one stored at observe may since have been merged into its window's.
        observerState = ObserverState.CLEARED;
        View rootView = rootViewRef.get();
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        View view = viewRef.get();
        if (view != null) {
            view.removeOnAttachStateChangeListener(attachStateListener);
        }
        treeObserverRef.clear();
        handler.removeCallbacks(checkTask);
    }

    ViewState getViewState() {
        return viewState;
    }

    /**
     * Thresholds of determination between inview and outview.
     */
    public static class ViewabilityThresholds {
        /**
         * For example, with inViewRatio 0.5 and outViewMargin 0.9 the view turns INVIEW at 50% or
         * more of its area visible, and it stays INVIEW until the visible share falls below 0.1.
         */
        final float inViewRatio;
        final float outViewMargin;

        /**
         * @param inViewRatio the ratio the view should be included in its parent view.
         * @param outViewMargin the ratio the view should be out of its parent view after changing to inview.
         */
        public ViewabilityThresholds(float inViewRatio, float outViewMargin) {
            this.inViewRatio = inViewRatio;
            this.outViewMargin = outViewMargin;
        }
    }

    /**
     * Listener for changing of viewability.
     */
    public interface ViewabilityListener {
        void onViewabilityChanged(ViewState viewState);
    }

    @VisibleForTesting
    enum ObserverState {
        STOP,
        STARTED,
        CLEARED,
    }

    public enum ViewState {
        INVIEW,
        OUTVIEW,
    }

    class ViewabilityCheckTask implements Runnable {

        @Override
        public void run() {
            LorlevikInternalLog.v(TAG, "ViewabilityObserver running: instance %d", ViewabilityObserver.this.hashCode());
            // Returning here, and not reposting, is what ends the loop.
            if (observerState == ObserverState.STOP || observerState == ObserverState.CLEARED) {
                return;
            }

            final View view = viewRef.get();

            if (view == null) {
                // The view has been collected, so observing ends for good.
                clear();
                return;
            }

            if (view.getWindowVisibility() != View.VISIBLE) {
                // たとえウインドウの中にviewがあったとしても表示されていない
                LorlevikInternalLog.d(TAG, "window became invisible. Stop ViewabilityObserver: instance %d",
                    ViewabilityObserver.this.hashCode());
                // The loop ends, but the pre-draw listener stays registered and restarts it once a
                // frame is drawn while the view is attached.
                observerState = ObserverState.STOP;
                return;
            }

            checkViewability(view);
            handler.postDelayed(this, 100);
        }

        @VisibleForTesting
        void checkViewability(View view) {
            final float inViewRatio = thresholds.inViewRatio;
            // The exit test uses 1 - outViewMargin; for example, a margin of 0.8 gives 0.2. The
            // listener is called only when viewState changes.
            final float outViewRatio = 1f - thresholds.outViewMargin;
            if (viewState == ViewState.OUTVIEW && checker.isVisibleAtRatio(view, inViewRatio)) {
                viewState = ViewState.INVIEW;
                listener.onViewabilityChanged(ViewState.INVIEW);
            } else if (viewState == ViewState.INVIEW && !checker.isVisibleAtRatio(view, outViewRatio)) {
                viewState = ViewState.OUTVIEW;
                listener.onViewabilityChanged(ViewState.OUTVIEW);
            }
        }

    }

    static class VisibilityChecker {
        /**
         * One Rect is reused for every check, so each call overwrites it.
         */
        private Rect visibleRect = new Rect();

        /**
         * 見えているかを判断する
         *
         * デタッチ済みのviewはここで判定すると常に不可視と判断される
         *
         * @param  view 判定するviewへの参照
         * @param  ratio visibleな領域がどの程度あれば可視と判断するかの割合
         * @return viewがinviewなら真
         */
        boolean isVisibleAtRatio(View view, float ratio) {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return false;
            }

            if (LorlevikUtils.isDetached(view)) {
                return false;
            }

            if (!view.getGlobalVisibleRect(visibleRect)) {
                return false;
            }

            // The widths and heights are multiplied as longs, so large sizes cannot overflow int.
            // For example, a 100x50 visible part of a 100x100 view gives 5000 against 10000.
            final long visibleArea = (long) visibleRect.width() * visibleRect.height();
            final long viewArea = (long) view.getWidth() * view.getHeight();

            // A zero-size view is never visible; this also avoids counting 0 >= ratio * 0 as
            // visible.
            if (viewArea <= 0) {
                return false;
            }

            // The bound is inclusive: with ratio 0.5, 5000 >= 0.5 * 10000 counts as visible.
            return visibleArea >= ratio * viewArea;
        }
    }
}
