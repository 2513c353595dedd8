/*
 * Loads and shows a rewarded VAST video ad as a mediation custom event. load() rejects
 * child-directed requests and info without an "xml" entry, starts an activity observer, and then
 * asks AdIdClient for the advertising id. The result passes along a callback chain: adIdCallback
 * parses the XML, vastListener picks a media file and downloads it into the cache, and
 * videoDownloaderListener stores everything in FullscreenVideoAdStore under groupId/unitId before
 * reporting the ad as loaded. show() checks that the target activity is not paused, subscribes to
 * the event bus under the same ids and attaches a fullscreen fragment, whose events come back
 * through eventBusSubscriber. The steps share info, advertisingInfo, vastAd, selectedVastMediaFile
 * and mAdnetworkStatus, which each step sets before the next one reads them.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.fullscreenads.internal.FullscreenVideoFragment;
import jp.lorlevik.fluctsdk.fullscreenads.internal.FullscreenVideoSupportFragment;
import jp.lorlevik.fluctsdk.fullscreenads.internal.FullscreenVideoEventBus;
import jp.lorlevik.fluctsdk.fullscreenads.internal.FullscreenVideoAdStore;
import jp.lorlevik.fluctsdk.shared.ActivityStatusObserver;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.PKV;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fragment.ActivityWrapper;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.VideoDownloader;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;
import jp.lorlevik.fluctsdk.shared.vast.utils.VastMediaFileSelector;

/**
 * Rewarded video custom event that loads a VAST ad from lorlevik,
 * downloads its video and shows it in a fullscreen fragment.
 */
public class LorlevikRewardedVideoLorlevik extends LorlevikRewardedVideoCustomEvent {

    /**
     * Returned by getName() and recorded as the ad network name in VAST parse error log events.
     */
    public static final String NAME = "lorlevik";

    /**
     * Both keys must be present in the info map, or the constructor throws with
     * WRONG_CONFIGURATION.
     */
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_UNIT_ID = "unit_id";

    private static final FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;
    /**
     * Tag shared by show(), which attaches the fragment, and onClosed(), which removes it, so the
     * two must use the same value.
     */
    private static final String TAG_FRAGMENT = "jp.lorlevik.LorlevikFullscreenVideoFragment";
    /**
     * Keys for the PKV values; if a key is missing, Map.get returns null for that part.
     */
    private static final String KEY_P = "p";
    private static final String KEY_K = "k";
    private static final String KEY_V = "v";

    /**
     * Additional message passed to onFailedToPlay when show() finds the target activity already
     * paused.
     */
    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    static final String ADNW_ERROR_ACTIVITY_ALREADY_PAUSED = "ACTIVITY_ALREADY_PAUSED";

    /**
     * Reported when the load info has no "xml" entry.
     */
    private static final String ADNW_ERROR_NO_XML = "NO_XML";
    private static final String ADNW_ERROR_FAILED_DOWNLOAD_VIDEO = "FAILED_DOWNLOAD_VIDEO";

    @NonNull
    private final String groupId;
    @NonNull
    private final String unitId;
    @NonNull
    private final PKV pkv;

    /**
     * Watches the activity passed to load(). It is stopped when a load fails or when show() runs,
     * but not on load success, so show() can still read its pause state.
     */
    @Nullable
    @VisibleForTesting
    ActivityStatusObserver loadingActivity;

    /**
     * Gives tests a way to replace the Android-bound creation of wrappers, fragments and
     * observers.
     */
    @NonNull
    private final IDependencies deps;
    @VisibleForTesting
    interface IDependencies {
        @NonNull
        ActivityWrapper wrapActivity(@NonNull Activity activity);

        @NonNull
        FullscreenVideoFragment createPlatformFragment(@NonNull String groupId, @NonNull String unitId);

        @NonNull
        FullscreenVideoSupportFragment createSupportFragment(@NonNull String groupId, @NonNull String unitId);

        ActivityStatusObserver createActivityStatusObserver(@NonNull Activity activity);

        /**
         * Null means the pause state is unknown; show() refuses only on TRUE, so null counts as
         * not paused.
         */
        @Nullable
        Boolean getIsPausedByLifecycle(@NonNull Activity activity);
    }

    /**
     * Kept by load() so that adIdCallback, which runs later, can read the "xml" entry.
     */
    private Map<String, String> info;

    @NonNull
    private final VastParser vastParser;
    @NonNull
    private final VideoDownloader videoDownloader;
    @NonNull
    private final CacheService cacheService;
    @NonNull
    private final FullscreenVideoEventBus eventBus;
    private AdIdClient adIdClient;
    private AdvertisingInfo advertisingInfo;
    private VastMediaFileSelector vastMediaFileSelector;
    @NonNull
    private LogEventRecorder logEventRecorder;
    @NonNull
    private LogEventDataProvider logEventDataProvider;

    /**
     * Both are set when parsing succeeds and are handed to FullscreenVideoAdStore once the
     * download succeeds.
     */
    @Nullable
    private VastAd vastAd;
    @Nullable
    private VastMediaFile selectedVastMediaFile;

    /**
     * Builds the real collaborators; the cache, log recorder, data provider and media file
     * selector are given the application context rather than the activity.
     */
    public LorlevikRewardedVideoLorlevik(Map<String, String> info, Activity activity, Boolean useTestMode, Boolean sandboxMode, final Listener listener, @Nullable final LorlevikAdRequestTargeting targeting) {
        this(
                info, activity, useTestMode, sandboxMode, listener, targeting,
                new VastParser(),
                new VideoDownloader(),
                new CacheService(activity.getApplicationContext()),
                FullscreenVideoEventBus.getInstance(),
                new IDependencies() {
                    @NonNull
                    @Override
                    public ActivityWrapper wrapActivity(@NonNull Activity activity) {
                        return ActivityWrapper.from(activity);
                    }

                    @NonNull
                    @Override
                    public FullscreenVideoFragment createPlatformFragment(@NonNull String groupId, @NonNull String unitId) {
                        return FullscreenVideoFragment.newInstance(groupId, unitId);
                    }

                    @NonNull
                    @Override
                    public FullscreenVideoSupportFragment createSupportFragment(@NonNull String groupId, @NonNull String unitId) {
                        return FullscreenVideoSupportFragment.newInstance(groupId, unitId);
                    }

                    @Override
                    public ActivityStatusObserver createActivityStatusObserver(@NonNull Activity activity) {
                        return new ActivityStatusObserver(wrapActivity(activity));
                    }

                    @Nullable
                    @Override
                    public Boolean getIsPausedByLifecycle(@NonNull Activity activity) {
                        return ActivityStatusObserver.getIsPausedByLifecycle(activity);
                    }
                },
                new AdIdClient(),
                LogEventRecorder.getInstance(activity.getApplicationContext()),
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                new VastMediaFileSelector(activity.getApplicationContext()));
    }

    /**
     * Takes every collaborator as an argument so tests can inject doubles; the public constructor
     * delegates here.
     */
    @VisibleForTesting
    LorlevikRewardedVideoLorlevik(
            Map<String, String> info, Activity activity, Boolean useTestMode, Boolean sandboxMode,
            Listener listener, @Nullable LorlevikAdRequestTargeting targeting,
            VastParser vastParser,
            VideoDownloader videoDownloader,
            CacheService cacheService,
            FullscreenVideoEventBus eventBus,
            @NonNull IDependencies deps,
            AdIdClient adIdClient,
            LogEventRecorder logEventRecorder,
            LogEventDataProvider logEventDataProvider,
            VastMediaFileSelector vastMediaFileSelector
    ) {
        super(info, useTestMode, sandboxMode, listener, targeting);
        this.vastParser = vastParser;
        this.videoDownloader = videoDownloader;
        this.cacheService = cacheService;
        this.eventBus = eventBus;
        this.adIdClient = adIdClient;
        this.vastMediaFileSelector = vastMediaFileSelector;

        // Checks only that the keys are present; a key mapped to null still passes.
        if (!info.containsKey(KEY_GROUP_ID) || !info.containsKey(KEY_UNIT_ID)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }
        this.groupId = info.get(KEY_GROUP_ID);
        this.unitId = info.get(KEY_UNIT_ID);
        this.pkv = new PKV(info.get(KEY_P), info.get(KEY_K), info.get(KEY_V));
        this.deps = deps;
        this.logEventRecorder = logEventRecorder;
        this.logEventDataProvider = logEventDataProvider;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        // Fixed SDK version string reported for this adapter.
        return "7.4.3";
    }

    /**
     * Each failure path goes through onAssetFailedToReady, which sets NOT_DISPLAYABLE and notifies
     * the listener. The early returns happen before status, info or the observer change.
     */
    @Override
    public void load(final Map<String, String> info, Activity activity) {
        if (mTargeting != null &&
                ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs())) {
            onAssetFailedToReady(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
            return;
        }
        if (!info.containsKey("xml")) {
            onAssetFailedToReady(LorlevikErrorCode.SERVER_ERROR, ADNW_ERROR_NO_XML);
            return;
        }
        this.info = info;
        this.mAdnetworkStatus = AdnetworkStatus.LOADING;
        // Created before the asynchronous steps start, so that show() can compare its activity
        // against the one that loaded.
        loadingActivity = deps.createActivityStatusObserver(activity);
        loadingActivity.start();
        adIdClient.load(activity, adIdCallback);
    }

    @NonNull
    @VisibleForTesting
    final AdIdClient.Callback adIdCallback = new AdIdClient.Callback() {
        @Override
        public void onResult(@NonNull AdIdClient.Result result) {
            if (result instanceof AdIdClient.Failed) {
                onAssetFailedToReady(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE, null);
                return;
            }

            AdIdClient.Succeed advertisingIdResult = (AdIdClient.Succeed) result;
            advertisingInfo = new AdvertisingInfo(
                    advertisingIdResult.adId,
                    advertisingIdResult.isLmt);

            // The listener must be set before parseVast, because the parser reports its result
            // through it.
            vastParser.setListener(vastListener);
            vastParser.parseVast(info.get("xml"));
        }
    };

    @VisibleForTesting
    final VastParser.Listener vastListener = new VastParser.Listener() {
        @Override
        public void vastParserParsedSuccessfully(VastAd vastAd) {
            LorlevikRewardedVideoLorlevik.this.vastAd = vastAd;
            // Chooses the media file through vastMediaFileSelector; its uri becomes the download
            // URL.
            selectedVastMediaFile = vastAd.getAppropriateMediaFile(vastMediaFileSelector);
            // No media file fits this device when the selector finds none.
            String videoUrl = selectedVastMediaFile == null ? null : selectedVastMediaFile.uri;
            // isValidUrl rejects null and strings that java.net.URL cannot parse, so only a usable
            // URL reaches the downloader.
            if (isValidUrl(videoUrl)) {
                videoDownloader.execute(videoUrl, cacheService, videoDownloaderListener);
                return;
            }
            // As for a parse failure, the listener is notified first and the log event recorded
            // after.
            onAssetFailedToReady(LorlevikErrorCode.LOAD_FAILED, null);
            // Locale.ROOT keeps the message the same on every device; a missing file gives
            // "Invalid video URL: `null`.".
            sendVastParseErrorEvent(String.format(Locale.ROOT, "Invalid video URL: `%s`.", videoUrl));
        }

        @Override
        public void vastParserFailedToParse(@Nullable VastAd vastAd, ErrorContainer errorContainer) {
            // The numeric VAST error code becomes the additional message, for example "303" when
            // errorCode.value is 303.
            onAssetFailedToReady(LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorContainer.errorCode.value));
            sendVastParseErrorEvent(errorContainer);
        }

        private void sendVastParseErrorEvent(ErrorContainer errorContainer) {
            sendVastParseErrorEvent(errorContainer.message);
        }

        // advertisingInfo was set by adIdCallback before parsing began, so it is available to the
        // log event here.
        private void sendVastParseErrorEvent(String extraInfo) {
            FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, FullscreenVideoLogEventBuilder.Event.VAST_PARSE_ERROR)
                .setMediaId(new MediaId(groupId, unitId))
                .setPKV(pkv.getP(), pkv.getK(), pkv.getV())
                .setCustomEventName(AdNetwork.LORLEVIK.getRewardedVideoClassName())
                .setExtraInfo(extraInfo)
                .setAdInfo(advertisingInfo)
                .setAdnw(NAME)
                .setDataProvider(logEventDataProvider);
            // Targeting is optional and is attached only when the request supplied it.
            if (mTargeting != null) {
                builder.setUserTargetingInfo(mTargeting);
            }
            logEventRecorder.addEvent(builder.build());
        }
    };

    @VisibleForTesting
    final VideoDownloader.Listener videoDownloaderListener = new VideoDownloader.Listener() {
        @Override
        public void onSuccess(String videoUrl) {
            FullscreenVideoAdStore.getInstance().put(groupId, unitId, vastAd, videoUrl, mTargeting, advertisingInfo, selectedVastMediaFile, pkv);
            onAssetReady();
        }

        @Override
        public void onFailure(Exception e) {
            // The exception is not forwarded; the listener receives only the fixed
            // FAILED_DOWNLOAD_VIDEO message.
            onAssetFailedToReady(LorlevikErrorCode.LOAD_FAILED, ADNW_ERROR_FAILED_DOWNLOAD_VIDEO);
        }
    };

    private boolean isValidUrl(@Nullable String url) {
        if (url == null) {
            return false;
        }
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
        }
        return false;
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    void onAssetFailedToReady(LorlevikErrorCode lorlevikErrorCode, @Nullable String additionalMessage) {
        // Status is set before the listener is called, so loadStatus() already reports
        // NOT_DISPLAYABLE inside the callback. The observer is stopped afterwards because a failed
        // load is never shown.
        mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        mListener.onFailedToLoad(this, lorlevikErrorCode, additionalMessage);
        releaseLoadingActivity();
    }

    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    void onAssetReady() {
        // Leaves loadingActivity running so that show() can use its recorded pause state.
        mAdnetworkStatus = AdnetworkStatus.LOADED;
        mListener.onLoaded(this);
    }

    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    void onFailedToPlay(LorlevikErrorCode lorlevikErrorCode, String message) {
        mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        mListener.onFailedToPlay(this, lorlevikErrorCode, message);
    }

    /**
     * The finally block stops the load-time observer on both the paused and the normal path. The
     * check needs loadingActivity, which is set by load(), so show() must follow load().
     */
    @Override
    public void show(Activity activity) {
        try {
            Boolean isPaused = isPausedShowingActivity(activity);
            // Only TRUE blocks showing; FALSE or null (state unknown) go on to attach the
            // fragment.
            if (isPaused == Boolean.TRUE) {
                onFailedToPlay(LorlevikErrorCode.UNSUPPORTED_OPERATION, ADNW_ERROR_ACTIVITY_ALREADY_PAUSED);
                return;
            }
        } finally {
            releaseLoadingActivity();
        }
        // Subscribing before the fragment is attached means the subscriber is already registered
        // when the fragment begins posting events for these ids.
        eventBus.subscribe(groupId, unitId, eventBusSubscriber);

        final ActivityWrapper activityWrapper = deps.wrapActivity(activity);
        final FragmentWrapper fragmentWrapper;
        // A platform activity gets a platform fragment and a support-library activity gets a
        // support fragment, each with the same ids used for the ad store.
        if (activityWrapper instanceof ActivityWrapper.Platform) {
            fragmentWrapper = FragmentWrapper.from(deps.createPlatformFragment(groupId, unitId));
        } else if (activityWrapper instanceof ActivityWrapper.Fragment) {
            fragmentWrapper = FragmentWrapper.from(deps.createSupportFragment(groupId, unitId));
        } else {
            // Thrown after the event bus subscription is already made.
            throw new IllegalArgumentException("Passed activity type is unknown.");
        }

        activityWrapper.attachFragment(fragmentWrapper, TAG_FRAGMENT);
    }

    private void onClosed(@NonNull Activity activity) {
        // Removes the fragment by the tag used in show() before telling the listener the ad is
        // closed.
        deps.wrapActivity(activity).removeFragment(TAG_FRAGMENT);

        mListener.onClosed(this);
    }

    private void releaseLoadingActivity() {
        // Null-safe, because a load failure before the observer is created, such as a
        // child-directed request, also calls this.
        if (loadingActivity != null) {
            loadingActivity.stop();
        }
    }

    /**
     * Receives the fullscreen ad fragment's events through the {@link #eventBus}
     * and forwards them to the Listener.
     */
    private final FullscreenVideoEventBus.Subscriber eventBusSubscriber = new FullscreenVideoEventBus.Subscriber() {
        @Override
        public void onStarted() {
            mListener.onStarted(LorlevikRewardedVideoLorlevik.this);
        }

        @Override
        public void onOpened() {
            mListener.onOpened(LorlevikRewardedVideoLorlevik.this);
        }

        @Override
        public void onClicked() {
            mListener.onClicked(LorlevikRewardedVideoLorlevik.this);
        }

        @Override
        public void onClosed(@NonNull Activity activity) {
            LorlevikRewardedVideoLorlevik.this.onClosed(activity);
        }

        @Override
        public void onShouldReward() {
            mListener.onShouledReward(LorlevikRewardedVideoLorlevik.this);
        }

        // Goes through onFailedToPlay, so the status also becomes NOT_DISPLAYABLE and the
        // fragment's reason is passed along as the message.
        @Override
        public void onFailedToPlay(String reason) {
            LorlevikRewardedVideoLorlevik.this.onFailedToPlay(LorlevikErrorCode.VIDEO_PLAY_FAILED, reason);
        }
    };

    /**
     * Compares instances by identity. For another activity the lifecycle lookup may return null,
     * which show() treats as not paused.
     */
    @Nullable
    private Boolean isPausedShowingActivity(@NonNull Activity activity) {
        // the observer started on load is used when the same activity is shown
        final Activity loadingActivityInstance = loadingActivity.getInstance().get();
        if (loadingActivityInstance == activity) {
            return loadingActivity.isPaused();
        } else {
            return deps.getIsPausedByLifecycle(activity);
        }
    }
}
