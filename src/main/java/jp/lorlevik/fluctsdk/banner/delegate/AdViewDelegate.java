/*
 * Runs one banner ad inside a FrameLayout through a one-way lifecycle: INITIALIZED, LOADING after
 * load(), LOADED when the web session reports ready, and UNLOADED at the end. load() asks
 * AdIdClient for the advertising ID. Its callback builds request params with DlvParamsFactory and
 * starts an AdWebViewHandler session, whose callbacks report readiness, links, video, errors and
 * close requests back here. The delegate hooks the host Activity's lifecycle callbacks and the
 * content view's global layout listener, so the ad unloads when that Activity is destroyed or a
 * tracked fragment's view disappears. All platform work goes through a ViewEnvironment, and
 * unload() releases the hooks and the session and notifies the listener once.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.ObjectsCompat;

import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.banner.LorlevikAdSize;
import jp.lorlevik.fluctsdk.banner.LorlevikAdVideoActivity;
import jp.lorlevik.fluctsdk.banner.LorlevikAdView;
import jp.lorlevik.fluctsdk.banner.delegate.request.DlvParamsFactory;
import jp.lorlevik.fluctsdk.shared.ViewUtils;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentResolver;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

public class AdViewDelegate {
    /**
     * Starts INITIALIZED. Only load() moves it to LOADING, only onAdLoaded moves it to LOADED, and
     * unload() moves it to UNLOADED. Nothing leads back from UNLOADED, so each delegate loads at
     * most once.
     */
    @VisibleForTesting
    @NonNull
    LoadState state = LoadState.INITIALIZED;

    @NonNull
    private final FrameLayout layout;
    @NonNull
    private final String groupId;
    @NonNull
    private final String unitId;
    @NonNull
    private final LorlevikAdSize adSize;
    @Nullable
    private final LorlevikAdRequestTargeting targeting;
    @NonNull
    private final AdIdClient adIdClient;
    @NonNull
    private final DlvParamsFactory paramsFactory;
    @NonNull
    private final AdLogger logger;
    @NonNull
    private final FragmentResolver fragmentResolver;
    /**
     * The public constructors set this to true when the layout's context chain reaches a Service.
     * The constructor then does not look for an Activity and attachFragment() does nothing, so no
     * lifecycle or layout hooks are registered.
     */
    private final boolean deferAttach;

    /**
     * Set by startSession, then destroyed and cleared by unload. It stays null until the
     * advertising ID has arrived.
     */
    @Nullable
    private AdWebViewHandler adSession;
    @Nullable
    private final LorlevikAdView.Listener listener;

    @NonNull
    private final ViewEnvironment environment;

    /**
     * The Activity whose callbacks and layout listener are registered. It is non-null exactly
     * while those hooks are in place, which lets attachToActivity skip registering twice and tells
     * unload what to remove.
     */
    private Activity activity;

    /**
     * The fragment found by attachFragment. If its view is null on a later layout pass, the ad
     * unloads.
     */
    @Nullable
    @VisibleForTesting
    FragmentWrapper<?> fragment;

    /**
     * Constructor for inflation from a layout, taking the size as a string id. parseAdSize turns
     * that id into a LorlevikAdSize or throws.
     */
    public AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @Nullable String adSizeId,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull AdLogger logger) {
        // Creates the production collaborators and derives deferAttach from whether the context
        // wraps a Service.
        this(
                layout,
                groupId,
                unitId,
                adSizeId,
                targeting,
                listener,
                logger,
                new AdIdClient(),
                new DlvParamsFactory(layout, logger),
                new FragmentResolver(layout),
                DEFAULT_ENVIRONMENT,
                isInServiceContext(layout.getContext()));
    }

    @VisibleForTesting
    AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @Nullable String adSizeId,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull AdLogger logger,
            @NonNull AdIdClient adIdClient,
            @NonNull DlvParamsFactory paramsFactory,
            @NonNull FragmentResolver fragmentResolver,
            @NonNull ViewEnvironment environment,
            boolean deferAttach) {
        // parseAdSize runs while the arguments are evaluated, before the delegated constructor's
        // ID checks. A bad size is therefore reported first, even when the group or unit ID is
        // also missing.
        this(layout, groupId, unitId, parseAdSize(adSizeId), targeting, listener, logger, adIdClient, paramsFactory, fragmentResolver, environment, deferAttach);
    }

    public AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @NonNull LorlevikAdSize adSize,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull AdLogger logger) {
        this(
                layout,
                groupId,
                unitId,
                adSize,
                targeting,
                listener,
                logger,
                new AdIdClient(),
                new DlvParamsFactory(layout, logger),
                new FragmentResolver(layout),
                DEFAULT_ENVIRONMENT,
                isInServiceContext(layout.getContext()));
    }

    @VisibleForTesting
    AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @NonNull LorlevikAdSize adSize,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @NonNull AdLogger logger,
            @NonNull AdIdClient adIdClient,
            @NonNull DlvParamsFactory paramsFactory,
            @NonNull FragmentResolver fragmentResolver,
            @NonNull ViewEnvironment environment,
            boolean deferAttach) {
        // Null and empty IDs both throw before any field is set or any hook is registered.
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("Group ID is invalid. Please set `app:groupId=\"YOUR_GROUP_ID\"` in layout file.");
        }
        if (unitId == null || unitId.isEmpty()) {
            throw new IllegalArgumentException("Unit ID is invalid. Please set `app:unitId=\"YOUR_UNIT_ID\"` in layout file.");
        }

        this.layout = layout;
        this.groupId = groupId;
        this.unitId = unitId;
        this.adSize = adSize;
        this.targeting = targeting;
        this.listener = listener;
        this.adIdClient = adIdClient;
        this.environment = environment;
        this.logger = logger;
        this.fragmentResolver = fragmentResolver;
        this.paramsFactory = paramsFactory;
        this.deferAttach = deferAttach;

        // Passes false so it does not throw. A layout not yet attached to an Activity leaves
        // activity null here, and attachFragment later retries with throwing enabled.
        if (!this.deferAttach) {
            attachToActivity(false);
        }
    }

    /**
     * Gravity.CENTER centers the ad inside its parent FrameLayout when the given size is smaller
     * than the parent.
     */
    @NonNull
    public static FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }

    /**
     * A null id throws one message. An id for which LorlevikAdSize.fromId returns null throws a
     * message that quotes it, so "foo" gives AdSize "foo" is invalid.
     */
    @NonNull
    static LorlevikAdSize parseAdSize(@Nullable String adSize) {
        if (adSize == null) {
            throw new IllegalArgumentException("AdSize is invalid. Please set `app:adSize=\"YOUR_AD_SIZE\"` in layout file.");
        }

        final LorlevikAdSize size = LorlevikAdSize.fromId(adSize);
        if (size == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, "AdSize \"%s\" is invalid. Please set valid `app:adSize` value in layout file.", adSize));
        }

        return size;
    }

    /**
     * Every failure also unloads, so after onFailedToLoad the delegate is UNLOADED and cannot load
     * again. A repeated load() is the exception: it only reports, see load().
     */
    private void handleError(@NonNull final LorlevikErrorCode lorlevikErrorCode) {
        logger.debug(TAG, String.format(Locale.ROOT, "onFailedToLoad: %d", lorlevikErrorCode.getCode()));
        // Unload runs before the listener hears of the failure, so onUnloaded is delivered first
        // and the delegate is already UNLOADED when onFailedToLoad fires.
        unload();

        if (listener != null) listener.onFailedToLoad(lorlevikErrorCode);
    }

    /**
     * Registers the Activity hooks at most once. If no Activity is found, false leaves things
     * unchanged and true throws IllegalStateException.
     */
    private void attachToActivity(boolean throwIfNotAttached) {
        if (this.activity != null) return;

        // A null result keeps activity null, so a later call resolves it again.
        this.activity = environment.getActivity(layout);
        if (this.activity == null) {
            if (throwIfNotAttached) {
                throw new IllegalStateException("Activity not found.");
            }

            return;
        }

        environment.registerLifecycleCallbacks(this.activity, lifecycleCallbacks);
        environment.addLayoutListener(this.activity, layoutListener);
    }

    /**
     * Follows getBaseContext through nested ContextWrappers until it finds a Service or reaches a
     * context that is not a wrapper. A theme wrapper around a Service yields true, and an Activity
     * whose base context is not a Service yields false.
     */
    private static boolean isInServiceContext(Context context) {
        if (context instanceof Service) {
            return true;
        } else if (context instanceof ContextWrapper) {
            return isInServiceContext(((ContextWrapper) context).getBaseContext());
        }

        return false;
    }

    /**
     * Registered on the Application, so it receives events for every Activity. Only destruction is
     * acted on, and handleActivityDestroyed filters out unrelated Activities.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {

                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {

                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {

                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    handleActivityDestroyed(activity);
                }
            };

    /**
     * Fires on every global layout pass of the Activity's content view, which serves as a poll for
     * whether the tracked fragment's view is gone.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkFragmentView();
                }
            };

    /**
     * Reached from the session's onDestroy. A close request ends in a plain unload, with no error
     * reported.
     */
    private void onCloseRequested() {
        unload();
    }

    private void notifyUnloaded() {
        logger.debug(TAG, "onUnloaded");

        if (listener != null) listener.onUnloaded();
    }

    /**
     * Reached from the session's onReady. A second ready while LOADED is treated as an
     * auto-refresh and ignored, so onLoaded fires once. Ready in INITIALIZED or UNLOADED calls
     * unload, a no-op when already UNLOADED, and then throws.
     */
    private void onAdLoaded() {
        if (state == LoadState.LOADED) {
            logger.debug(TAG, "Auto-refresh detected.");
            return;
        }
        if (state != LoadState.LOADING) {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        state = LoadState.LOADED;
        notifyLoaded();
    }

    private void notifyLoaded() {
        logger.debug(TAG, "onLoaded");

        if (listener != null) listener.onLoaded();
    }

    private void notifyLeftApplication() {
        logger.debug(TAG, "onLeftApplication");

        if (listener != null) listener.onLeftApplication();
    }

    @VisibleForTesting
    void checkFragmentView() {
        // A null fragment means none is tracked. Only a tracked fragment whose view has gone
        // triggers unload.
        if (fragment != null && fragment.getView() == null) {
            logger.debug(TAG, "Destroy LorlevikAdView. Fragment's view destroyed event detected.");
            unload();
        }
    }

    /**
     * Resolves the Activity afresh from the layout. If hooks were registered but the layout no
     * longer resolves to an Activity, it unloads whichever Activity was destroyed. Otherwise it
     * unloads only when the destroyed Activity is the one the layout belongs to.
     */
    @VisibleForTesting
    void handleActivityDestroyed(@NonNull Activity activity){
        Activity rootActivity = environment.getActivity(layout);

        if (this.activity != null && rootActivity == null) {
            logger.debug(TAG, "Destroy LorlevikAdView. Cannot resolve the root activity.");
            unload();
            return;
        }
        if (rootActivity != activity) return;
        logger.debug(TAG, "Destroy LorlevikAdView. Activity destroy event detected.");
        unload();
    }

    @VisibleForTesting
    final AdIdClient.Callback adIdCallback = new AdIdClient.Callback() {
        @Override
        public void onResult(@NonNull final AdIdClient.Result result) {
            onAdIdResult(result);
        }
    };

    /**
     * A Failed result goes straight to handleError before the state is checked. A successful
     * result arriving while UNLOADED is dropped, because unload may have run while the ID lookup
     * was pending.
     */
    @VisibleForTesting
    void onAdIdResult(@NonNull final AdIdClient.Result result) {
        if (result instanceof AdIdClient.Failed) {
            handleError(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE);
            return;
        }

        final AdIdClient.Succeed succeed = (AdIdClient.Succeed) result;
        if (state == LoadState.UNLOADED) {
            // ignore result: may be caller instance has been destroyed
            logger.debug(TAG, "Discard adid. Caller instance has already destroyed.");
            return;
        }
        // Reaching this point in INITIALIZED or LOADED throws, and startSession repeats the same
        // check.
        if (state != LoadState.LOADING) {
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        startSession(succeed);
    }

    @VisibleForTesting
    void startSession(@NonNull AdIdClient.Succeed adId) {
        if (state != LoadState.LOADING) {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        BidRequestParams params = paramsFactory.createParams(adId.adId, adId.isLmt, adSize);
        AdWebViewHandler adSession = this.adSession = environment.createSession(layout, params, groupId, unitId, adSize, sessionCallback, logger);
        adSession.start();
    }

    @NonNull
    @VisibleForTesting
    final AdWebViewHandler.Callback sessionCallback = new AdWebViewHandler.Callback() {
        @Override
        public void onReady() {
            onAdLoaded();
        }

        @Override
        public void onUrl(@NonNull Uri url) {
            // Opens the link through the environment and only then reports onLeftApplication. If
            // opening throws, the listener is not notified.
            environment.openUri(layout.getContext(), url);
            notifyLeftApplication();
        }

        @Override
        public void playVideo(@NonNull String vastContent) {
            // Starts the video screen with the VAST content. The listener receives no callback for
            // this.
            environment.openVideo(layout.getContext(), vastContent);
        }

        @Override
        public void onError(@NonNull LorlevikErrorCode errorCode) {
            // Session errors unload the delegate and then report the error code.
            handleError(errorCode);
        }

        @Override
        public void onDestroy() {
            onCloseRequested();
        }
    };

    /**
     * Only the first call, from INITIALIZED, starts a load. Any later call, including one after
     * unload, reports UNSUPPORTED_OPERATION. The state becomes LOADING before the asynchronous
     * request, so the ID callback finds LOADING.
     */
    public void load() {
        if (LoadState.isInitialized(state)) {
            state = LoadState.LOADING;
            adIdClient.load(layout.getContext(), adIdCallback);
        } else {
            // Reported without unload, so an ad that is shown or still loading is kept.
            logger.debug(TAG, String.format(Locale.ROOT, "onFailedToLoad: %d", LorlevikErrorCode.UNSUPPORTED_OPERATION.getCode()));
            if (listener != null) listener.onFailedToLoad(LorlevikErrorCode.UNSUPPORTED_OPERATION);
        }
    }

    /**
     * A second call returns without notifying. The state is set first, so callbacks that arrive
     * during or after teardown see UNLOADED, for example onAdIdResult discarding a late ID. The
     * finally block delivers onUnloaded even if unregistering or destroying the session throws.
     */
    public void unload() {
        if (state == LoadState.UNLOADED) return;

        try {
            state = LoadState.UNLOADED;

            if (this.activity != null) {
                environment.unregisterLifecycleCallbacks(this.activity, lifecycleCallbacks);
                environment.removeLayoutListener(this.activity, layoutListener);
                logger.debug(TAG, "Unwatch activity lifecycle.");

                this.activity = null;
            }

            this.fragment = null;
            if (adSession != null) {
                adSession.destroy();
                adSession = null;
            }
        } finally {
            notifyUnloaded();
        }
    }

    /**
     * INITIALIZED has no accessor of its own. When all three of these return false, load() has not
     * yet been called.
     */
    public boolean isLoading() {
        return state == LoadState.LOADING;
    }

    public boolean isLoaded() {
        return state == LoadState.LOADED;
    }

    public boolean isUnloaded() {
        return state == LoadState.UNLOADED;
    }

    /**
     * Does nothing for Service-hosted delegates. Otherwise the Activity must resolve now, or
     * IllegalStateException is thrown. A different fragment from the resolver replaces the tracked
     * one, while a null result keeps the previous one.
     */
    public void attachFragment() {
        if (deferAttach) return;
        attachToActivity(true);

        final FragmentWrapper fragment = fragmentResolver.findFragment();
        if (fragment != null && !ObjectsCompat.equals(this.fragment, fragment)) {
            logger.debug(TAG, "Attached to new fragemnt.");
            this.fragment = fragment;
        }
    }

    @VisibleForTesting
    enum LoadState {
        INITIALIZED,
        LOADING,
        LOADED,
        UNLOADED;

        static boolean isInitialized(@NonNull LoadState state) {
            return state == INITIALIZED;
        }
    }

    @VisibleForTesting
    interface ViewEnvironment {
        void registerLifecycleCallbacks(@NonNull Activity activity, @NonNull Application.ActivityLifecycleCallbacks callback);

        void addLayoutListener(@NonNull Activity activity, @NonNull ViewTreeObserver.OnGlobalLayoutListener listener);

        void unregisterLifecycleCallbacks(@NonNull Activity activity, @NonNull Application.ActivityLifecycleCallbacks callback);

        void removeLayoutListener(@NonNull Activity activity, @NonNull ViewTreeObserver.OnGlobalLayoutListener listener);

        @NonNull
        AdWebViewHandler createSession(
                @NonNull FrameLayout container,
                @NonNull BidRequestParams dlvParams,
                @NonNull String groupId,
                @NonNull String unitId,
                @NonNull LorlevikAdSize adSize,
                @NonNull AdWebViewHandler.Callback callback,
                @NonNull AdLogger logger);

        @Nullable
        Activity getActivity(@NonNull View view);

        void openUri(@NonNull Context context, @NonNull Uri url);

        void openVideo(@NonNull Context context, @NonNull String vastContent);
    }

    /**
     * Stateless, so a single static instance serves every delegate.
     */
    @NonNull
    private static final ViewEnvironment DEFAULT_ENVIRONMENT = new ViewEnvironment() {
        @Override
        public void registerLifecycleCallbacks(@NonNull Activity activity, @NonNull Application.ActivityLifecycleCallbacks callback) {
            activity.getApplication().registerActivityLifecycleCallbacks(callback);
        }

        @Override
        public void addLayoutListener(@NonNull Activity activity, @NonNull ViewTreeObserver.OnGlobalLayoutListener listener) {
            // Layout passes anywhere under the Activity's content view fire the listener. Removal
            // looks the same view up again to find its observer.
            View content = activity.findViewById(android.R.id.content);
            ViewTreeObserver vto = content.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(listener);
        }

        @Override
        public void unregisterLifecycleCallbacks(@NonNull Activity activity, @NonNull Application.ActivityLifecycleCallbacks callback) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(callback);
        }

        @Override
        public void removeLayoutListener(@NonNull Activity activity, @NonNull ViewTreeObserver.OnGlobalLayoutListener listener) {
            View content = activity.findViewById(android.R.id.content);
            ViewTreeObserver vto = content.getViewTreeObserver();
            vto.removeOnGlobalLayoutListener(listener);
        }

        @NonNull
        @Override
        public AdWebViewHandler createSession(
                @NonNull FrameLayout container,
                @NonNull BidRequestParams dlvParams,
                @NonNull String groupId,
                @NonNull String unitId,
                @NonNull LorlevikAdSize adSize,
                @NonNull AdWebViewHandler.Callback callback,
                @NonNull AdLogger logger) {
            return new AdWebViewHandler(container, dlvParams, groupId, unitId, adSize, callback, logger);
        }

        @Nullable
        @Override
        public Activity getActivity(@NonNull View view) {
            return ViewUtils.getActivity(view);
        }

        @Override
        public void openUri(@NonNull Context context, @NonNull Uri url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the layout's context is not an
            // Activity, such as a Service-based one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }

        @Override
        public void openVideo(@NonNull Context context, @NonNull String vastContent) {
            // LorlevikAdVideoActivity.newIntent builds the launch intent carrying the VAST
            // content.
            context.startActivity(LorlevikAdVideoActivity.newIntent(context, vastContent));
        }
    };

    /**
     * Tag for every debug line this delegate writes through the logger.
     */
    private static final String TAG = "LorlevikAdViewDelegate";
}
