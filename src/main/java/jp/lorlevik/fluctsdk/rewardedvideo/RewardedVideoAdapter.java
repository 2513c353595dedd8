/*
 * Drives one mediated rewarded-video network: it builds the network's custom event by reflection,
 * starts a load, and relays the event's listener calls to a Callback owned by the caller. A
 * LoadState field gates the relays, so load results reach the Callback only while LOADING and
 * playback events only after show has moved the state to PLAY. For a fixed set of networks, a
 * Handler-posted TimeoutTask turns a load that stays LOADING for 30 seconds into a
 * CONNECTION_TIMEOUT failure, and a later real result is then dropped. Each listener method casts
 * its argument and delegates to a matching handle method.
 */
package jp.lorlevik.fluctsdk.rewardedvideo;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.config.NetworkInfo;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoCustomEvent;

/**
 * Passed as the listener to its own custom event during construction, so the network's callbacks
 * arrive in the listener methods below.
 */
public class RewardedVideoAdapter implements LorlevikRewardedVideoCustomEvent.Listener {
    // Networks whose load is guarded by an SDK-side timeout
    private static final Collection<String> timeoutNetworks = Collections.unmodifiableList(
        Arrays.asList(
            AdNetwork.MAIO.getRewardedVideoClassName(),
            AdNetwork.UNITY_ADS.getRewardedVideoClassName(),
            AdNetwork.AD_CORSA.getRewardedVideoClassName()
        )
    );

    /**
     * Receives only the events that pass the state checks; each method is given this adapter so a
     * caller holding several adapters can tell them apart.
     */
    interface Callback {
        void onLoaded(RewardedVideoAdapter adapter);
        void onLoadFailed(RewardedVideoAdapter adapter, LorlevikErrorCode code, @Nullable String errorMessage);
        void onOpened(RewardedVideoAdapter adapter);
        void onStarted(RewardedVideoAdapter adapter);
        void onClosed(RewardedVideoAdapter adapter);
        void onRewarded(RewardedVideoAdapter adapter);
        void onPlayFailed(RewardedVideoAdapter adapter, LorlevikErrorCode code, String errorMessage);
        void onClicked(RewardedVideoAdapter adapter);
    }

    /**
     * The toString text of its single constant is the error message sent with a timeout failure.
     */
    enum TimeoutCause {
        LORLEVIK_TIMEOUT
    }

    /**
     * load moves NOT_LOADED to LOADING; a load result or timeout moves LOADING to LOADED or back
     * to NOT_LOADED; show moves LOADED to PLAY.
     */
    enum LoadState {
        NOT_LOADED, LOADING, LOADED, PLAY
    }

    class TimeoutTask implements Runnable {
        @Override
        public void run() {
            // Acts only if no load result arrived first; after handleLoaded or handleLoadFailed
            // the state is no longer LOADING, so a timer that still fires does nothing.
            if (loadState == LoadState.LOADING) {
                loadState = LoadState.NOT_LOADED;
                callback.onLoadFailed(RewardedVideoAdapter.this, LorlevikErrorCode.CONNECTION_TIMEOUT, TimeoutCause.LORLEVIK_TIMEOUT.toString());
            }
        }
    }

    /**
     * Null until the first load of a timeout network; each such load replaces it, and only the
     * newest task can be removed.
     */
    private TimeoutTask timeoutTask;
    private final LorlevikRewardedVideoCustomEvent customEvent;
    private final NetworkInfo creative;
    private final Handler handler;
    private final Callback callback;
    private LoadState loadState;

    RewardedVideoAdapter(
        NetworkInfo creative,
        Activity activity,
        Boolean testMode,
        Boolean debugMode,
        Callback callback,
        LorlevikAdRequestTargeting targeting
    ) throws
            ClassNotFoundException,
            NoSuchMethodException,
            InvocationTargetException,
            InstantiationException,
            IllegalAccessException {
        // new Handler() binds to the calling thread's Looper, so this constructor needs a thread
        // with a Looper and the timeout later runs on that thread.
        this(creative,
                activity,
                testMode,
                debugMode,
                callback,
                targeting,
                new Handler(),
                LoadState.NOT_LOADED);
    }

    /**
     * With an injected Handler the caller controls when the timeout runs, and loadState can start
     * at any point in the cycle.
     */
    RewardedVideoAdapter(
        NetworkInfo creative,
        Activity activity,
        Boolean testMode,
        Boolean debugMode,
        Callback callback,
        LorlevikAdRequestTargeting targeting,
        Handler handler,
        LoadState loadState
    ) throws
            ClassNotFoundException,
            NoSuchMethodException,
            InvocationTargetException,
            InstantiationException,
            IllegalAccessException {
        // The custom event is created first, with this adapter as its listener; a reflection
        // failure propagates out of the constructor, so no adapter is returned.
        this.customEvent = createCustomEvent(creative, activity, testMode, debugMode, this, targeting);
        this.creative = creative;
        this.callback = callback;
        this.handler = handler;
        this.loadState = loadState;
    }

    /**
     * Loads "jp.lorlevik.mediation." plus the configured class name by reflection; any missing class,
     * wrong supertype or missing six-argument constructor surfaces as one of the declared
     * exceptions.
     */
    static LorlevikRewardedVideoCustomEvent createCustomEvent(
        NetworkInfo creative,
        Activity activity,
        Boolean testMode,
        Boolean debugMode,
        LorlevikRewardedVideoCustomEvent.Listener listener,
        LorlevikAdRequestTargeting targeting
    ) throws
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException {
        // For a class name of Foo the lookup is jp.lorlevik.mediation.Foo; its public constructor
        // must take the six parameter types in exactly this order, with the creative's params map
        // first.
        return Class
            .forName("jp.lorlevik.mediation." + creative.getClassName())
            .asSubclass(LorlevikRewardedVideoCustomEvent.class)
            .getConstructor(Map.class, Activity.class, Boolean.class, Boolean.class, LorlevikRewardedVideoCustomEvent.Listener.class, LorlevikAdRequestTargeting.class)
            .newInstance(creative.getParams(), activity, testMode, debugMode, listener, targeting);
    }

    void load(Activity activity) {
        // Arms the timer before the network is asked to load, so the 30 second window covers the
        // whole network load call.
        if (needsTimeout()) {
            startTimeout();
        }
        // Set before customEvent.load because a network may report its result from inside load,
        // and handleLoaded acts only while LOADING.
        loadState = LoadState.LOADING;
        customEvent.load(creative.getParams(), activity);
    }

    /**
     * Only the networks listed in timeoutNetworks get the 30 s SDK-side timeout; others rely on
     * the network to report a result.
     */
    private Boolean needsTimeout() {
        return timeoutNetworks.contains(creative.getClassName());
    }

    private void startTimeout() {
        timeoutTask = new TimeoutTask();
        handler.postDelayed(timeoutTask, 30000);
    }

    void show(Activity activity) {
        // A show before the load succeeded, or a second show, is ignored without any callback.
        if (this.loadState == LoadState.LOADED) {
            this.loadState = LoadState.PLAY;
            customEvent.show(activity);
        }
    }

    /**
     * Reads the network's own status instead of loadState, so the two can disagree; show still
     * goes by loadState.
     */
    boolean isLoaded() {
        return customEvent.loadStatus() == AdnetworkStatus.LOADED;
    }

    public String getNetworkName() {
        return customEvent.getName();
    }

    public String getSdkVersion() {
        return customEvent.getSdkVersion();
    }

    NetworkInfo getCreative() {
        return creative;
    }

    @Override
    @UiThread
    public void onLoaded(FullscreenVideoCustomEvent customEvent) {
        // An event of another FullscreenVideoCustomEvent subtype would throw ClassCastException at
        // this cast.
        handleLoaded((LorlevikRewardedVideoCustomEvent) customEvent);
    }

    @Override
    @UiThread
    public void onFailedToLoad(FullscreenVideoCustomEvent customEvent, LorlevikErrorCode errorCode, @Nullable String errorMessage) {
        handleLoadFailed((LorlevikRewardedVideoCustomEvent) customEvent, errorCode, errorMessage);
    }

    @Override
    @UiThread
    public void onOpened(FullscreenVideoCustomEvent customEvent) {
        handleOpened((LorlevikRewardedVideoCustomEvent) customEvent);
    }

    /**
     * Forwarded without a state check, unlike the other playback events.
     */
    @Override
    @UiThread
    public void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent) {
        callback.onRewarded(this);
    }

    @Override
    @UiThread
    public void onStarted(FullscreenVideoCustomEvent customEvent) {
        handleStarted((LorlevikRewardedVideoCustomEvent) customEvent);
    }

    @Override
    @UiThread
    public void onClosed(FullscreenVideoCustomEvent customEvent) {
        handleClosed((LorlevikRewardedVideoCustomEvent) customEvent);
    }

    @Override
    @UiThread
    public void onFailedToPlay(FullscreenVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String errorDetails) {
        handlePlayFailed((LorlevikRewardedVideoCustomEvent) customEvent, errorCode, errorDetails);
    }

    @Override
    @UiThread
    public void onClicked(FullscreenVideoCustomEvent customEvent) {
        handleClicked((LorlevikRewardedVideoCustomEvent) customEvent);
    }

    @UiThread
    public void handleLoaded(LorlevikRewardedVideoCustomEvent customEvent) {
        // Cancels the timer for networks that armed one in load; this runs even when the result
        // comes too late to be reported.
        if (needsTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }
        // A result after a timeout (NOT_LOADED) or a repeat result (LOADED) is swallowed, so each
        // entry into LOADING yields at most one of onLoaded and onLoadFailed.
        if (loadState == LoadState.LOADING) {
            loadState = LoadState.LOADED;
            callback.onLoaded(this);
        }
    }

    @UiThread
    public void handleLoadFailed(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode, @Nullable String errorMessage) {
        if (needsTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }
        if (loadState == LoadState.LOADING) {
            // Returning to NOT_LOADED leaves the adapter ready for another load call.
            loadState = LoadState.NOT_LOADED;
            callback.onLoadFailed(this, errorCode, errorMessage);
        }
    }

    @UiThread
    public void handleOpened(LorlevikRewardedVideoCustomEvent customEvent) {
        // Playback events count only after show moved the state to PLAY; events sent earlier are
        // dropped.
        if (this.loadState == LoadState.PLAY) {
            callback.onOpened(this);
        }
    }

    @UiThread
    public void handleStarted(LorlevikRewardedVideoCustomEvent customEvent) {
        if (this.loadState == LoadState.PLAY) {
            callback.onStarted(this);
        }
    }

    @UiThread
    public void handleClosed(LorlevikRewardedVideoCustomEvent customEvent) {
        if (this.loadState == LoadState.PLAY) {
            callback.onClosed(this);
        }
    }

    @UiThread
    public void handlePlayFailed(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String errorDetails) {
        if (this.loadState == LoadState.PLAY) {
            callback.onPlayFailed(this, errorCode, errorDetails);
        }
    }

    @UiThread
    public void handleClicked(LorlevikRewardedVideoCustomEvent customEvent) {
        if (this.loadState == LoadState.PLAY) {
            callback.onClicked(this);
        }
    }
}
