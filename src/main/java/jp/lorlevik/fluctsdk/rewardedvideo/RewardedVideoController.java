/*
 * Runs one rewarded-video ad slot, identified by a group and unit id: it requests an ad
 * configuration, builds one adapter per ad network creative and loads them in priority order until
 * one succeeds. load starts an asynchronous request whose callback parses the response, builds and
 * sorts the adapters, then loads the first; adapter callbacks either mark the slot LOADED or move
 * on to the next adapter. play shows the loaded adapter, and later callbacks move the state
 * through PLAY and back to NOT_LOADED. Each step is recorded through the log event recorder and
 * relayed to the optional listener. setActivity must be called before load, since the request,
 * adapter creation, loading and play all rely on the activity reference and application context it
 * sets.
 */
package jp.lorlevik.fluctsdk.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.core.LorlevikErrorMapper;
import jp.lorlevik.fluctsdk.core.SdkFlags;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTask;
import jp.lorlevik.fluctsdk.adrequest.AdResponse;
import jp.lorlevik.fluctsdk.adrequest.VideoRequestFactory;
import jp.lorlevik.fluctsdk.config.ConfigParser;
import jp.lorlevik.fluctsdk.config.NetworkInfo;
import jp.lorlevik.fluctsdk.config.RewardConfig;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoController implements RewardedVideoAdapter.Callback {
    /**
     * groupId and unitId together form the MediaId sent with the request and every log event, and
     * both are passed back on every listener call.
     */
    private final String groupId;
    private final String unitId;

    private final LorlevikRewardedVideoSettings settings;

    /**
     * Only a weak reference is kept so the controller does not keep the activity alive; every use
     * checks get() for null and fails with ILLEGAL_STATE instead.
     */
    private WeakReference<Activity> activityRef;
    private Context appContext;

    @Nullable
    private RewardedVideoListener listener;

    @Nullable
    private LorlevikAdRequestTargeting targeting;

    /**
     * Set only after a response has produced at least one adapter, and kept sorted by ascending
     * priority; it stays in place after the ad closes, so the state, not this list, decides
     * whether play may run.
     */
    @Nullable
    private List<RewardedVideoAdapter> adapters;

    /**
     * Stays null until the request callback delivers it, so events built before then, such as the
     * INIT event, carry no advertising info.
     */
    @Nullable
    private AdvertisingInfo adInfo;

    /**
     * Position in adapters of the adapter currently loading or loaded; it is -1 until a response
     * is parsed and only grows during one load, so callbacks from any other adapter are ignored.
     */
    private int adapterIndex;

    private State state;

    private final LogEventDataProvider dataProvider;
    private final LogEventRecorder logEventRecorder;

    private static final FullscreenVideoLogEventBuilder.EndpointType endpointType =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Static, so the first settings registered fix the expected hash for every controller in the
     * process.
     */
    @Nullable
    @VisibleForTesting
    public static Integer settingsHashCode = null;
    @VisibleForTesting
    static boolean shouldLogInit = true;

    /**
     * Handed to ConfigParser with each response; the list is fixed and shared by all controllers.
     */
    private static final List<NetworkInfo.ParamsMapper> paramsMappers = Arrays.asList(
            new NetworkInfo.AdColonyParamsMapper(),
            new NetworkInfo.CorsaParamsMapper(),
            new NetworkInfo.AppLovinParamsMapper(),
            new NetworkInfo.LorlevikParamsMapper()
    );

    /**
     * Verification runs before remembering, so the first call always passes and records its hash,
     * and later calls must present settings with the same hash.
     */
    public static void registerSettings(@NonNull LorlevikRewardedVideoSettings settings) {
        verifySettings(settings);
        rememberSettings(settings);
    }

    private static void verifySettings(@NonNull LorlevikRewardedVideoSettings settings) {
        // When SdkFlags.enabled is set, or nothing has been registered yet, the check is skipped;
        // otherwise a settings object whose hashCode differs from the stored one throws
        // IllegalArgumentException.
        boolean empty = SdkFlags.enabled || settingsHashCode == null;
        boolean matched = empty || (settingsHashCode == settings.hashCode());
        if (!matched) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Different settings are not allowed. Expected hashCode is %d, Actual is %d.",
                    settingsHashCode, settings.hashCode()));
        }
    }

    private static void rememberSettings(@NonNull LorlevikRewardedVideoSettings settings) {
        // Only the first hash is stored; later calls never overwrite it, even when the check was
        // skipped.
        if (settingsHashCode == null) {
            settingsHashCode = settings.hashCode();
        }
    }

    public RewardedVideoController(String groupId, String unitId, LorlevikRewardedVideoSettings settings,
                                   LogEventDataProvider dataProvider, LogEventRecorder logEventRecorder) {
        this.groupId = groupId;
        this.unitId = unitId;

        this.settings = settings;

        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;

        // -1 marks that no adapter exists yet; loadFromResponse sets it to 0 once adapters are
        // built.
        this.adapterIndex = -1;
        this.state = State.NOT_LOADED;

        // shouldLogInit is static, so the INIT event is recorded once per process, by the first
        // controller built, not once per instance.
        if (shouldLogInit) {
            shouldLogInit = false;
            logEventRecorder.addEvent(buildEvent(FullscreenVideoLogEventBuilder.Event.INIT)
                    .setActivations(settings.getAdNetworkStatus()).build());
        }
    }

    public void load(@Nullable final LorlevikAdRequestTargeting targeting) {
        try {
            // Any state other than NOT_LOADED ignores the call, so load works only before the
            // first load or after a failure or close has reset the state.
            if (state != State.NOT_LOADED) {
                return;
            }
            this.targeting = targeting;

            // appContext comes from setActivity; the targeting stored here is also attached to
            // every later log event and passed to each adapter.
            AdRequestTask task = new VideoRequestFactory().createRequest(appContext, new MediaId(groupId, unitId), this.targeting);
            task.setCallback(new AdRequestTask.AdRequestCallback() {
                @Override
                public void onSuccess(AdResponse response, AdRequestTask.AdvertisingInfoHolder holder) {
                    try {
                        adInfo = holder.getAdvertisingInfo();
                        // Any exception while building adapters is recorded as a CRASH event and
                        // rethrown to the task's thread.
                        loadFromResponse(response);
                    } catch (Exception e) {
                        logCrash(e);
                        throw e;
                    }
                }

                @Override
                public void onError(@Nullable AdResponse response, Exception e, AdRequestTask.AdvertisingInfoHolder holder) {
                    adInfo = holder.getAdvertisingInfo();
                    // Failure before any adapter exists returns the state to NOT_LOADED, so the
                    // caller may retry load.
                    state = State.NOT_LOADED;

                    LorlevikErrorCode errorCode = LorlevikErrorMapper.toErrorCode(response, e);

                    FullscreenVideoLogEventBuilder.Event errorEvent;
                    // Only NO_ADS is logged as NO_CONTENT; every other mapped error, such as a
                    // network or server failure, is logged as FAILED_REQUEST, while the listener
                    // receives the mapped code either way.
                    if (errorCode == LorlevikErrorCode.NO_ADS) {
                        errorEvent = FullscreenVideoLogEventBuilder.Event.NO_CONTENT;
                    } else {
                        // そもそも広告のリクエストに失敗
                        errorEvent = FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST;
                    }
                    LogEvent logEvent = buildEvent(errorEvent)
                            .setErrorCode(errorCode)
                            .build();
                    logEventRecorder.addEvent(logEvent);
                    logEvent(logEvent);

                    if (listener != null) {
                        listener.onFailedToLoad(groupId, unitId, errorCode);
                    }
                }
            });
            // The request runs on the shared thread pool; the callbacks above fire after load has
            // returned. LOADING covers the request too, so a second load while it runs is ignored.
            state = State.LOADING;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    public void play() {
        try {
            // adapters is set only once a response has been parsed, and the state is LOADED only
            // while its ad is ready, so this reports NOT_READY while loading and once it is spent.
            if (adapters == null || state != State.LOADED) {
                if (listener != null) {
                    listener.onFailedToPlay(groupId, unitId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }
            // A collected activity reports ILLEGAL_STATE without touching the state, so the ad
            // stays LOADED and play can be retried with a new activity via setActivity.
            Activity activity = activityRef.get();
            if (activity == null) {
                if (listener != null) {
                    listener.onFailedToPlay(groupId, unitId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }
            // This shows the adapter adapterIndex points at, the one that loaded.
            adapters.get(adapterIndex).show(activity);
            return;
        } catch(Exception e) {
            logCrash(e);
            throw e;
        }
    }

    private void loadFromResponse(AdResponse response) {
        // 各アドネットワークのリワード動画アダプタのクラス名を集める
        Set<String> allowedClassNames = new HashSet<>();
        // Networks without a rewarded-video class name are skipped, so the set holds only the
        // names of networks that have such an adapter class.
        for (AdNetwork each : AdNetwork.values()) {
            if (each.getRewardedVideoClassName() == null) {
                continue;
            }
            allowedClassNames.add(each.getRewardedVideoClassName());
        }

        final ConfigParser parser = new ConfigParser(settings, paramsMappers, allowedClassNames);
        // Parse errors for single creatives are only recorded; they do not fail the load, which
        // fails only when parsing throws or leaves no creatives.
        parser.setErrorListener(new ConfigParser.ParseErrorListener() {
            @Override
            public void onParseError(@Nullable JSONObject creative, Exception e) {
                LogEvent logEvent =
                        buildEvent(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                                .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                                .setCreativeJson(creative)
                                .setStackTrace(Log.getStackTraceString(e))
                                .build();
                logEventRecorder.addEvent(logEvent);
                logEvent(logEvent);
            }
        });

        final RewardConfig config;
        try {
            // A JSONException here means the body as a whole could not be read, which is reported
            // as WRONG_CONFIGURATION and resets the state.
            config = parser.parse(response.getBody());
        } catch (JSONException e) {
            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setStackTrace(Log.getStackTraceString(e))
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            state = State.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }
        // A body that parses but yields no usable creatives is treated the same as unreadable
        // JSON.
        if (config.getCreatives().size() == 0) {
            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            state = State.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        List<RewardedVideoAdapter> adapters = createAdapters(config);
        // Adapters can still be empty when every creative failed construction in createAdapters,
        // each failure already logged there.
        if (adapters.size() == 0) {
            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            state = State.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        this.adapters = adapters;
        // The waterfall always starts at index 0, the lowest priority number after sorting.
        adapterIndex = 0;
        LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK).build();
        logEventRecorder.addEvent(logEvent);
        logEvent(logEvent);

        loadAdapter(this.adapters, adapterIndex);
    }

    @VisibleForTesting
    List<RewardedVideoAdapter> createAdapters(RewardConfig config) {
        List<RewardedVideoAdapter> adapters = new ArrayList<>();
        // Each creative is built independently; one that throws is logged and skipped, so the list
        // may be shorter than the creatives or empty.
        for (NetworkInfo creative : config.getCreatives()) {
            try {
                adapters.add(new RewardedVideoAdapter(
                        creative,
                        activityRef.get(),
                        (!config.getIgnoreLocalSettings() && settings.isTestMode()),
                        (!config.getIgnoreLocalSettings() && settings.isDebugMode()),
                        this,
                        this.targeting));
            } catch (Throwable e) {
                Throwable cause = e;
                // InvocationTargetException is unwrapped so the log records the exception the
                // adapter constructor itself threw rather than its wrapper.
                if (e instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) e).getTargetException();
                }
                final LogEvent logEvent;
                // A network-specific parse exception carries its own error code; any other failure
                // is reported as WRONG_CONFIGURATION.
                if (cause instanceof AdnetworkCreativeParseException) {
                    logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) cause).errorCode)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(cause))
                            .build();
                } else {
                    logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(cause))
                            .build();
                }
                logEventRecorder.addEvent(logEvent);
                logEvent(logEvent);
            }
        }

        Collections.sort(adapters, new Comparator<RewardedVideoAdapter>() {
            @Override
            public int compare(RewardedVideoAdapter adapter1, RewardedVideoAdapter adapter2) {
                // 数字の小さい priority から順に並べる
                return compareAdapters(adapter1, adapter2);
            }
            public int compareAdapters(RewardedVideoAdapter adapter1, RewardedVideoAdapter adapter2) {
                // Orders by ascending priority: creatives with priorities 3, 1 and 2 end up as 1,
                // 2, 3, so priority 1 loads first; the comparator never returns 0.
                return adapter1.getCreative().getPriority() < adapter2.getCreative().getPriority() ? -1 : 1;
            }
        });

        return adapters;
    }

    @VisibleForTesting
    void loadAdapter(List<RewardedVideoAdapter> adapters, int index) {
        // index must be within the list; callers pass 0 from loadFromResponse or the next index
        // from onLoadFailed, which has already checked the bound.
        RewardedVideoAdapter adapter = adapters.get(index);
        Activity activity = activityRef.get();
        // If the activity has been collected, loading stops with ILLEGAL_STATE and state goes back
        // to NOT_LOADED, so a later load can run.
        if (adapter == null || activity == null) {
            state = State.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }
        // State is set before adapter.load so a synchronous onLoaded or onLoadFailed from the
        // adapter passes the LOADING check.
        this.state = State.LOADING;
        adapter.load(activity);

        // This event is recorded after adapter.load returns, so when the adapter calls back
        // synchronously its READY or FAILED_READY event is recorded before REQUEST_ADNW.
        LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                .setCreative(adapter.getCreative())
                .setAdapter(adapter)
                .build();

        logEventRecorder.addEvent(logEvent);
        logEvent(logEvent);
    }

    private FullscreenVideoLogEventBuilder buildEvent(FullscreenVideoLogEventBuilder.Event event) {
        // Every event carries the media id, data provider, settings and whatever advertising info
        // has arrived so far.
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setSettings(settings)
                .setAdInfo(adInfo);
        // Targeting is attached only when load was given a non-null value.
        if (this.targeting != null) {
            builder.setUserTargetingInfo(this.targeting);
        }
        return builder;
    }

    private void logEvent(LogEvent logEvent) {
        // Events always go to the recorder first; this only adds a logcat copy when settings
        // enable debug mode.
        if (!isDebugMode()) {
            return;
        }
        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }

    public boolean isTestMode() {
        return settings.isTestMode();
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    public boolean isReady() {
        try {
            // False before any response has been parsed; afterwards the current adapter decides,
            // regardless of the controller state.
            return adapters != null && adapters.get(adapterIndex).isLoaded();
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onLoaded(RewardedVideoAdapter adapter) {
        try {
            // Ignores callbacks outside LOADING and from any adapter other than the current one,
            // such as an earlier one in the waterfall.
            if (state != State.LOADING
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }
            state = State.LOADED;
            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);
            if (listener != null) {
                listener.onLoaded(groupId, unitId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onLoadFailed(RewardedVideoAdapter adapter, LorlevikErrorCode error, @Nullable String adnwErrorCode) {
        try {
            // Same guard as onLoaded, so a late failure from an adapter already passed over does
            // not advance the waterfall twice.
            if (state != State.LOADING
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent readyFailedLogEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(error)
                    .setAdnwErrorCode(adnwErrorCode)
                    .build();
            logEventRecorder.addEvent(readyFailedLogEvent);
            logEvent(readyFailedLogEvent);

            // Advances while adapters remain: with three adapters, a failure at index 0 or 1 loads
            // the next one, but a failure at index 2 gives 3 - 1 <= 2, ends the waterfall with
            // NOFILL and reports NO_ADS.
            if (adapters.size() - 1 <= adapterIndex) {
                state = State.NOT_LOADED;
                LogEvent noFillLogEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getCreative())
                        .setAdapter(adapter)
                        .setErrorCode(error)
                        .setAdnwErrorCode(adnwErrorCode)
                        .build();
                logEventRecorder.addEvent(noFillLogEvent);
                logEvent(noFillLogEvent);

                if (listener != null) {
                    listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.NO_ADS);
                }
                return;
            }

            adapterIndex++;
            loadAdapter(adapters, adapterIndex);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onRewarded(RewardedVideoAdapter adapter) {
        try {
            // Rewards are passed on only during PLAY, so a reward callback after close, or before
            // the video started, is dropped.
            if (state != State.PLAY
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            if (listener != null) {
                listener.onShouldReward(groupId, unitId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onOpened(RewardedVideoAdapter adapter) {
        // Opening does not change state; only onStarted moves LOADED to PLAY.
        if (state != State.LOADED
                || adapter != adapters.get(adapterIndex)) {
            return;
        }
        if (listener != null) {
            listener.onOpened(groupId, unitId);
        }
    }

    @Override
    public void onStarted(RewardedVideoAdapter adapter) {
        try {
            if (state != State.LOADED
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }
            // Moving to PLAY before anything else makes rewards, clicks and close for this adapter
            // acceptable from here on.
            state = State.PLAY;

            // Only creatives of type ADNW have their impression URL sent here when playback
            // starts.
            if (adapter.getCreative().getType() == NetworkInfo.NetworkType.ADNW) {
                AdEventTracker adEventTracker = new AdEventTracker();
                adEventTracker.sendTrackingEvent(adapter.getCreative().getImpUrl());
            }

            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            if (listener != null) {
                listener.onStarted(groupId, unitId);
            }
        } catch(Exception e) {
            // Unlike most callbacks, exceptions here are recorded as CRASH and not rethrown.
            logCrash(e);
        }
    }

    @Override
    public void onPlayFailed(RewardedVideoAdapter adapter, LorlevikErrorCode errorCode, String adnwErrorCode) {
        try {
            // Failure is accepted both before and after playback started, and resets the state so
            // load can run again; exceptions are recorded and not rethrown.
            if ((state != State.LOADED && state !=State.PLAY)
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }
            state = State.NOT_LOADED;

            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(errorCode)
                    .setAdnwErrorCode(adnwErrorCode)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            if (listener != null) {
                listener.onFailedToPlay(groupId, unitId, errorCode);
            }
        } catch(Exception e) {
            logCrash(e);
        }
    }

    @Override
    public void onClosed(RewardedVideoAdapter adapter) {
        try {
            if (state != State.PLAY
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }
            // Returning to NOT_LOADED ends this ad: play now reports NOT_READY and load may
            // request a new ad.
            state = State.NOT_LOADED;

            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            if (listener != null) {
                listener.onClosed(groupId, unitId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onClicked(RewardedVideoAdapter adapter) {
        try {
            // Clicks are only recorded as events; the listener has no click callback.
            if (state != State.PLAY
                    || adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);
        } catch(Exception e) {
            logCrash(e);
        }
    }

    private void logCrash(Exception e) {
        // Used by every public entry point and most callbacks before rethrowing or swallowing, so
        // crash events share the same media id and targeting fields as other events.
        LogEvent logEvent = buildEvent(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(e))
                .build();
        logEventRecorder.addEvent(logEvent);
        logEvent(logEvent);
    }

    public void setListener(@Nullable RewardedVideoListener listener) {
        this.listener = listener;
    }

    /**
     * The application context kept here is used for the ad request, while the activity itself is
     * held only weakly.
     */
    public void setActivity(Activity activity) {
        setActivityRef(new WeakReference<>(activity));
        appContext = activity.getApplicationContext();
    }

    @VisibleForTesting
    void setActivityRef(WeakReference<Activity> ref) {
        this.activityRef = ref;
    }

    /**
     * Each callback carries the group and unit id so one listener can serve several controllers.
     */
    public interface RewardedVideoListener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onOpened(String groupId, String unitId);

        void onStarted(String groupId, String unitId);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onClosed(String groupId, String unitId);

        // complete
        void onShouldReward(String groupId, String unitId);
    }

    /**
     * load moves NOT_LOADED to LOADING, onLoaded moves LOADING to LOADED, onStarted moves LOADED
     * to PLAY and onClosed moves PLAY back to NOT_LOADED; request, parse, waterfall and play
     * failures also return to NOT_LOADED.
     */
    enum State {
        NOT_LOADED, // 取得未完了状態。
        LOADING,    // ロード中: 何か広告を取得してる時。Fluctがロード中、ADNWロード中どちらも含む。
        LOADED,     // ロード完了: 広告のロードに成功。表示可能状態。
        PLAY,       // 動画再生中: 動画が開いてから閉じるまでの間。
    }
}
