/*
 * Drives one VAST video native ad from asset load to teardown: setListener starts the loader, and
 * AssetLoadListener.onLoaded stores the parsed VastAd, wires the container view to a
 * VideoEventListener and hands the built content to the listener. Playback callbacks then log
 * events and send VAST tracking URLs, and the ordered PlaybackState keeps each milestone from
 * firing twice. A ViewabilityObserver is created once the video is ready and dropped while the
 * screen is off; it gates taps and drives autoplay and pausing. The sound control and system focus
 * changes set the player's volume. The screen receiver is registered while the window is visible,
 * and release tears down the player, loader, bitmap cache entry, observer and cached video file.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.adrequest.ImageLoader;
import jp.lorlevik.fluctsdk.logstore.BuilderCallback;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder.MediaType;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder.TrackingEvent;
import jp.lorlevik.fluctsdk.shared.VideoView;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.network.VideoDownloader;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;

/**
 * Presents a VAST video native ad and reports its playback, click and error events.
 */
public class VideoAdPresenter extends BaseNativeAdManager {

    /**
     * Null until the video becomes ready or the user unlocks the screen, and set back to null on
     * screen-off. While it is null, onVideoClick ignores taps and autoplay on window visibility is
     * skipped.
     */
    @Nullable
    private ViewabilityObserver viewabilityObserver;

    private final AssetLoadListener assetListener = new AssetLoadListener();
    private final ViewStateHandler viewabilityListener = new ViewStateHandler();
    private final Context context;
    private final VideoAdItem adItem;
    private final VideoContainerView videoAdView;
    private final AdEventTracker eventTracker;
    private final LruCache<String, Bitmap> bitmapCache;
    private final AudioManager audioManager;
    private final VastVideoLoader adLoader;
    private final CacheRemoveTask cacheRemover;
    private final BroadcastReceiver screenReceiver;
    private final IntentFilter screenIntentFilter;
    private final LogEventDataProvider logEventDataProvider;

    /**
     * A single listener instance is kept so that abandonAudioFocus receives the same object that
     * requestAudioFocus registered, letting AudioManager match the two calls.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    VideoAdPresenter.this.onAudioFocusChange(focusChange);
                }
            };

    /**
     * Endcard image URL used as the bitmap cache key. It is set only when an endcard bitmap
     * loaded, and release removes that one entry.
     */
    private @Nullable String cacheKey;
    /**
     * Last sound control state chosen through the container's control. It is reapplied whenever
     * views are reset, the ad comes into view or the video view is destroyed.
     */
    private VideoContainerView.SoundControlState soundState = VideoContainerView.SoundControlState.OFF;
    private VastAd vastAd;
    /**
     * Only the first progress offset callback sends URLs. Only the first playback error is logged,
     * and endcardPending is set when the video ends and cleared by the next resetViews.
     */
    private boolean progressOffsetSent = false;
    private boolean errorSent = false;
    private boolean endcardPending = false;

    /**
     * Highest milestone reached so far; it only moves forward. As a result, each milestone logs
     * and sends tracking at most once, and a milestone arriving after a later one (start after
     * midpoint, for example) is skipped.
     */
    private PlaybackState playbackState = PlaybackState.NOT_READY;

    /**
     * Takes every collaborator as an argument; the public constructor below supplies the default
     * ones. It registers the sound listener on the view and an impression finish listener on the
     * tracker. It builds the screen receiver without registering it, because registration happens
     * in onWindowVisibilityChanged.
     */
    VideoAdPresenter(Context context, VideoAdItem adItem, VideoContainerView videoView,
                     AdEventTracker eventTracker, LruCache<String, Bitmap> bitmapCache,
                     BuilderCallback builderCallback, AudioManager audioManager,
                     VastVideoLoader adLoader, CacheRemoveTask cacheRemover, LogEventDataProvider logEventDataProvider) {
        this.context = context;
        this.adItem = adItem;
        this.videoAdView = videoView;
        videoAdView.setSoundStateChangeListener(new VideoContainerView.SoundStateListener() {
            @Override
            public void onSoundStateChanged(VideoContainerView.SoundControlState state) {
                VideoAdPresenter.this.onSoundStateChanged(state);
            }
        });
        this.eventTracker = eventTracker;
        this.eventTracker.setOnFinishListener(new ImpressionFinishListener());
        this.bitmapCache = bitmapCache;
        this.eventLogger = builderCallback;
        this.audioManager = audioManager;
        this.adLoader = adLoader;
        this.cacheRemover = cacheRemover;
        this.logEventDataProvider = logEventDataProvider;

        // The filter holds ACTION_SCREEN_OFF and ACTION_USER_PRESENT, the only two actions
        // onReceive acts on.
        screenReceiver = createScreenReceiver();
        screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    public VideoAdPresenter(Context context, VideoAdItem adItem, CacheService cacheService,
                            LruCache<String, Bitmap> bitmapCache, BuilderCallback builderCallback,
                            LogEventDataProvider logDataProvider) {
        // Creates the real container view, tracker, loader and cache remover, and takes the audio
        // manager from the context's AUDIO_SERVICE.
        this(context, adItem, new VideoContainerView(context), new AdEventTracker(), bitmapCache,
                builderCallback, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                new VastVideoLoader(adItem, cacheService, bitmapCache, new ImageLoader(),
                        new VideoDownloader(), new VastParser()), new CacheRemoveTask(cacheService), logDataProvider);
    }

    @VisibleForTesting
    BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while the container is not visible, so a hidden ad is
                // neither paused nor given a new observer by screen changes.
                if (videoAdView.getVisibility() != View.VISIBLE || intent == null) {
                    return;
                }
                String action = intent.getAction();
                // isInteractive is used from API 20 (KITKAT_WATCH) onward and isScreenOn before
                // that. If no PowerManager is available, isScreenOn stays false, so a screen-off
                // broadcast still pauses.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = false;
                if (pm != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        isScreenOn = pm.isInteractive();
                    } else {
                        //noinspection deprecation
                        isScreenOn = pm.isScreenOn();
                    }
                }
                // The screen state is checked again at receive time, so a screen-off broadcast
                // handled after the screen came back on does nothing.
                if (Intent.ACTION_SCREEN_OFF.equals(action) && !isScreenOn) {
                    videoAdView.pause();
                    // Dropping the observer makes onVideoClick ignore taps until a new observer is
                    // created on user-present.
                    resetViews();
                    if (viewabilityObserver != null) {
                        viewabilityObserver.clear();
                        viewabilityObserver = null;
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    createViewabilityObserver();
                    videoAdView.getVideoView().seekToCurrentTime();
                }
            }
        };
    }

    @Override
    public void setListener(NativeAdListener listener) {
        this.listener = listener;
        this.adLoader.load(assetListener);
    }

    @VisibleForTesting
    protected void resetViews() {
        // Show the play icon unless the video plays automatically when in view
        if (!adItem.getVideoAsset().isAutoPlay()) {
            videoAdView.setPlayIconVisibility(View.VISIBLE);
        }
        if (videoAdView.getEndcardVisible()) {
            videoAdView.setEndcardVisibility(View.INVISIBLE);
        }
        // endcardPending limits the container reset to the first resetViews after videoViewEnded.
        if (endcardPending) {
            videoAdView.reset();
            endcardPending = false;
        }
        videoAdView.setSoundControlVisibility(soundState);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public AdEventTracker getAdEventTracker() {
        return eventTracker;
    }

    @Override
    public AdItem getAdItem() {
        return adItem;
    }

    @Override
    public LruCache<String, Bitmap> getImageCache() {
        return bitmapCache;
    }

    @Override
    public String getClickUrl() {
        return vastAd.getVideoClickThroughUri();
    }

    @Override
    public void release() {
        super.release();
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        if (videoAdView.getVideoView() != null) {
            videoAdView.getVideoView().releaseMediaPlayer();
        }
        adLoader.cancel();
        if (cacheKey != null) {
            bitmapCache.remove(cacheKey);
        }
        if (viewabilityObserver != null) {
            viewabilityObserver.clear();
        }
        if (vastAd != null && vastAd.getMediaFile() != null) {
            // Remove the cached video file in the background.
            cacheRemover.execute(vastAd.getMediaFile().uri);
        }
    }

    @Override
    List<String> getVendorImpTrackers() {
        return vastAd.impressions;
    }

    @Override
    NativeLogEventBuilder createEvent(TrackingEvent event) {
        NativeLogEventBuilder builder = new NativeLogEventBuilder(event)
                .setMediaType(MediaType.VIDEO);
        if (vastAd != null && vastAd.getUniversalId() != null) {
            builder.setVastId(vastAd.getUniversalId());
        }
        return builder;
    }

    @Override
    List<String> getAdditionalImpTrackers() {
        if (vastAd == null || vastAd.getExtensionCreativeViewUrl() == null) {
            return Collections.emptyList();
        }
        List<String> trackers = Collections.singletonList(vastAd.getExtensionCreativeViewUrl());
        if (adItem.getVideoAsset().getMode().equals("afio")) {
            trackers = TrackingUrlUtils.applyInviewRatio(trackers, getVisibleRatio());
        }
        return trackers;
    }

    /**
     * Taps count only while an observer exists and reports the view as in view; with the play icon
     * shown the first accepted tap plays instead of clicking through.
     */
    void onVideoClick() {
        // Ignore clicks while viewability is not tracked or the view is out of view
        if (viewabilityObserver == null
                || viewabilityObserver.getViewState() == ViewabilityObserver.ViewState.OUTVIEW) {
            return;
        }

        // A tap while the play icon is shown starts playback
        if (videoAdView.getPlayIconImageView() != null
                && videoAdView.getPlayIconImageView().getVisibility() == View.VISIBLE) {
            videoAdView.play();
            videoAdView.setPlayIconVisibility(View.INVISIBLE);
            return;
        }

        // A tap accepted with no play icon counts as a click. The event is logged, click trackers
        // are sent, and the click-through URL is opened, with CANNOT_OPEN_URL logged if it fails
        // to open. The listener is notified either way.
        logEvent(createEvent(TrackingEvent.CLICK));
        sendTrackingEvents(vastAd.getVideoClickTrackings(), "video click");
        if (!openUrl(vastAd.getVideoClickThroughUri())) {
            logEvent(createEvent(TrackingEvent.CANNOT_OPEN_URL)
                    .setExtraInfo(vastAd.getVideoClickThroughUri()));
        }
        listener.onAdClicked();
    }

    void onEndcardClick() {
        // Endcard taps do nothing without a companion ad. Otherwise both a generic CLICK and an
        // ENDCARD_CLICK are logged before the companion's trackers are sent and its URL is opened.
        if (vastAd.getCompanionAd() == null) {
            return;
        }
        logEvent(createEvent(TrackingEvent.CLICK));
        logEvent(createEvent(TrackingEvent.ENDCARD_CLICK));
        sendTrackingEvents(vastAd.getCompanionAd().clickTrackings, "endcard click");
        if (!openUrl(vastAd.getCompanionAd().clickThroughUrl)) {
            logEvent(createEvent(TrackingEvent.CANNOT_OPEN_URL)
                    .setExtraInfo(vastAd.getCompanionAd().clickThroughUrl));
        }
        listener.onAdClicked();
    }

    void onSoundStateChanged(VideoContainerView.SoundControlState state) {
        // soundState is stored before focus is handled. Turning sound off gives up focus and mutes
        // the player. Turning it on changes the player to full volume only if the focus request is
        // granted.
        this.soundState = state;
        if (state == VideoContainerView.SoundControlState.OFF) {
            audioManager.abandonAudioFocus(audioFocusListener);
            videoAdView.getVideoView().setSoundState(VideoView.SoundState.OFF);
        } else if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            videoAdView.getVideoView().setSoundState(VideoView.SoundState.ON_FULL);
        }
    }

    void onAudioFocusChange(int focusChange) {
        // Gain plays at full volume; a duckable transient loss plays ducked with the icon still
        // showing on. Full loss, transient loss and any other code mute the player and show the
        // off icon. soundState itself is not changed here.
        final VideoView.SoundState soundState;
        final VideoContainerView.SoundControlState soundIconState;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                soundState = VideoView.SoundState.ON_FULL;
                soundIconState = VideoContainerView.SoundControlState.ON;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                soundState = VideoView.SoundState.ON_DUCK;
                soundIconState = VideoContainerView.SoundControlState.ON;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            default:
                soundState = VideoView.SoundState.OFF;
                soundIconState = VideoContainerView.SoundControlState.OFF;
                break;
        }
        videoAdView.setSoundControlVisibility(soundIconState);
        videoAdView.getVideoView().setSoundState(soundState);
    }

    private void createViewabilityObserver() {
        // Thresholds come from the video asset's in-view and out-view ratios, and state changes go
        // to the shared viewabilityListener.
        ViewabilityObserver.ViewabilityThresholds viewabilityThresholds =
                new ViewabilityObserver.ViewabilityThresholds(
                        adItem.getVideoAsset().getInViewRatio(),
                        adItem.getVideoAsset().getOutViewRatio());
        viewabilityObserver = new ViewabilityObserver(videoAdView, viewabilityThresholds, viewabilityListener);
    }

    /**
     * Entering view restores the sound control and autoplays when the asset allows it. Leaving
     * view pauses and shows the play icon unless the endcard is visible, so a later in-view tap on
     * the icon starts playback again.
     */
    class ViewStateHandler implements ViewabilityObserver.ViewabilityListener {
        @Override
        public void onViewabilityChanged(ViewabilityObserver.ViewState viewState) {
            if (viewState == ViewabilityObserver.ViewState.INVIEW) {
                videoAdView.setSoundControlVisibility(soundState);
                if (adItem.getVideoAsset().isAutoPlay()) {
                    videoAdView.play();
                }
            } else {
                videoAdView.setPlayIconVisibility(videoAdView.getEndcardVisible() ? View.INVISIBLE : View.VISIBLE);
                videoAdView.pause();
            }
        }
    }

    /**
     * Receives playback and view events from the video container view.
     */
    class VideoEventListener implements VideoContainerView.VideoContainerListener {
        @Override
        public void videoViewBecameReady(int duration) {
            // The observer is first created here, so taps before the video is ready are ignored.
            // onMainImageLoaded is called on every ready callback, but VIDEO_READY is logged only
            // once.
            if (viewabilityObserver == null) {
                createViewabilityObserver();
            }
            listener.onMainImageLoaded();
            if (playbackState.ordinal() < PlaybackState.READY.ordinal()) {
                logEvent(createEvent(TrackingEvent.VIDEO_READY));
                playbackState = PlaybackState.READY;
            }
        }

        @Override
        public void videoViewStarted() {
            // Every milestone handler follows the same steps: check the state, log, fetch the VAST
            // event URLs by name, fill ${inview_ratio} in "afio" mode, send them, then advance
            // playbackState. For example, when the state is already REACHED_MIDPOINT, a late start
            // call sends nothing.
            if (playbackState.ordinal() < PlaybackState.STARTED.ordinal()) {
                logEvent(createEvent(TrackingEvent.VIDEO_START));
                List<String> urls = vastAd.getVideoTrackingEventUris("start");
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video start");
                playbackState = PlaybackState.STARTED;
            }
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            if (playbackState.ordinal() < PlaybackState.REACHED_FIRST_QUARTILE.ordinal()) {
                logEvent(createEvent(TrackingEvent.VIDEO_FIRST_QUARTILE));
                List<String> urls = vastAd.getVideoTrackingEventUris("firstQuartile");
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video first quartile");
                playbackState = PlaybackState.REACHED_FIRST_QUARTILE;
            }
        }

        @Override
        public void videoViewReachedMidpoint() {
            if (playbackState.ordinal() < PlaybackState.REACHED_MIDPOINT.ordinal()) {
                logEvent(createEvent(TrackingEvent.VIDEO_MIDPOINT));
                List<String> urls = vastAd.getVideoTrackingEventUris("midpoint");
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video midpoint");
                playbackState = PlaybackState.REACHED_MIDPOINT;
            }
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            if (playbackState.ordinal() < PlaybackState.REACHED_THIRD_QUARTILE.ordinal()) {
                logEvent(createEvent(TrackingEvent.VIDEO_THIRD_QUARTILE));
                List<String> urls = vastAd.getVideoTrackingEventUris("thirdQuartile");
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video third quartile");
                playbackState = PlaybackState.REACHED_THIRD_QUARTILE;
            }
        }

        @Override
        public void videoViewReachedComplete() {
            if (playbackState.ordinal() < PlaybackState.REACHED_COMPLETE.ordinal()) {
                logEvent(createEvent(TrackingEvent.VIDEO_COMPLETE));
                // Audio focus is abandoned once on completion, alongside the complete tracking.
                audioManager.abandonAudioFocus(audioFocusListener);
                List<String> urls = vastAd.getVideoTrackingEventUris("complete");
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video complete");
                playbackState = PlaybackState.REACHED_COMPLETE;
            }
        }

        @Override
        public void videoViewReachedProgressOffset(List<String> urls) {
            // Only the first batch of progress offset URLs is sent, from whichever offset reaches
            // this handler first; all later batches are dropped.
            if (!progressOffsetSent) {
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "video progress offset");
                progressOffsetSent = true;
            }
        }

        @Override
        public void videoViewBecameSkippable() {
            // Not supported
        }

        @Override
        public void videoViewUpdatedCurrentTime(int milliSeconds) {
            // Not supported
        }

        @Override
        public void videoViewEnded() {
            // Hides both sound icons and shows the endcard if an image was added. endcardPending
            // makes the next resetViews reset the container.
            endcardPending = true;
            videoAdView.setSoundOnIconVisibility(View.INVISIBLE);
            videoAdView.setSoundOffIconVisibility(View.INVISIBLE);
            if (videoAdView.hasEndcard()) {
                videoAdView.setEndcardVisibility(View.VISIBLE);
            }
        }

        @Override
        public void videoViewErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> fallbackUrls) {
            // The failure is logged once. Fallback URLs with the ERRORCODE and TIMESTAMP macros,
            // focus release and onAdLoadFailed still happen on every error callback.
            if (!errorSent) {
                logEvent(createEvent(TrackingEvent.FAILED_PLAY)
                        .setErrorCode(LorlevikErrorCode.VIDEO_PLAY_FAILED)
                        .setVastErrorCode(String.valueOf(errorContainer.errorCode)));
                errorSent = true;
            }
            MacroKeyValue keyValue = new MacroKeyValue();
            keyValue.put("ERRORCODE", errorContainer.errorCode.getValueString());
            keyValue.put("TIMESTAMP", Utils.getTimestamp());
            getAdEventTracker().sendTrackingEvents(fallbackUrls, keyValue);
            audioManager.abandonAudioFocus(audioFocusListener);
            listener.onAdLoadFailed(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void videoViewFailedReady(Exception cause) {
            // A readiness failure logs the cause's stack trace and reports LOAD_FAILED; no VAST
            // error URLs are sent here.
            logEvent(createEvent(TrackingEvent.FAILED_VIDEO_READY)
                    .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .setStackTrace(Log.getStackTraceString(cause)));
            listener.onAdLoadFailed(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void onVideoViewDestroyed(int currentTime) {
            // Stores the reported position on the video view, then shows the play icon with the
            // endcard hidden and the sound control taken from soundState.
            videoAdView.getVideoView().setCurrentTime(currentTime);
            videoAdView.setEndcardVisibility(View.INVISIBLE);
            videoAdView.setPlayIconVisibility(View.VISIBLE);
            videoAdView.setSoundControlVisibility(soundState);
        }

        @Override
        public void onEndcardShown() {
            // SHOW_ENDCARD is the highest state, so creativeView URLs are sent at most once. After
            // that, every milestone handler above is suppressed.
            if (playbackState.ordinal() < PlaybackState.SHOW_ENDCARD.ordinal()) {
                logEvent(createEvent(TrackingEvent.ENDCARD_VISIBLE));
                List<String> urls = vastAd.getVideoTrackingEventUris("creativeView");
                if (adItem.getVideoAsset().getMode().equals("afio")) {
                    urls = TrackingUrlUtils.applyInviewRatio(urls, getVisibleRatio());
                }
                sendTrackingEvents(urls, "endcard visible");
                playbackState = PlaybackState.SHOW_ENDCARD;
            }
        }

        @Override
        public void onViewDetached() {
            // Detaching only gives up audio focus.
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            // A visible window registers the screen receiver and resumes autoplay only if an
            // observer already reports in view. Any other visibility pauses, resets views and
            // unregisters, swallowing IllegalArgumentException when the receiver isn't registered.
            if (visibility == View.VISIBLE) {
                context.registerReceiver(screenReceiver, screenIntentFilter);
                if (adItem.getVideoAsset().isAutoPlay() && viewabilityObserver != null &&
                        viewabilityObserver.getViewState() == ViewabilityObserver.ViewState.INVIEW) {
                    videoAdView.play();
                }
            } else {
                videoAdView.pause();
                resetViews();
                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException e) {
                    // already unregistered.
                }
            }
        }
    }

    class AssetLoadListener implements VastVideoLoader.VastLoadListener {

        @Override
        public void onLoaded(final VastVideoLoader.AdState adState) {
            // vastAd is set before ASSET_READY is logged, so createEvent can attach its universal
            // id and the click and tracking handlers can read it later.
            vastAd = adState.getVastAd();

            logEvent(createEvent(TrackingEvent.ASSET_READY));

            VideoView.VideoResources resources =
                    new VideoView.VideoResources(adState.getVastAd(), adState.getVideoUrl(),
                            adState.getMediaFile());
            // A new VideoEventListener receives the container's playback callbacks from here on.
            videoAdView.setResources(resources, new VideoEventListener());
            videoAdView.addSoundOnIcon(adState.getSoundOnBitmap());
            videoAdView.addSoundOffIcon(adState.getSoundOffBitmap());
            // The endcard URL becomes cacheKey only when its bitmap exists, so release removes
            // only that entry.
            if (adState.getEndcardBitmap() != null) {
                videoAdView.addEndcardImage(adState.getEndcardBitmap());
                cacheKey = adState.getEndcardUrl();
            }
            // The play icon is added only for non-autoplay ads; onVideoClick checks that it exists
            // before testing its visibility.
            if (!adItem.getVideoAsset().isAutoPlay()) {
                videoAdView.addPlayIcon(adState.getVideoPlayBitmap());
            }
            // For detecting ad clicked
            videoAdView.getVideoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoClick();
                }
            });
            // The endcard click listener is attached only when the container holds an endcard
            // image view.
            if (videoAdView.getEndcardImageView() != null) {
                videoAdView.getEndcardImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEndcardClick();
                    }
                });
            }
            // The content passed to onAdLoaded carries the container as its video view.
            listener.onAdLoaded(createContentBuilder().setVideoView(videoAdView).build());
        }

        @Override
        public void onError(VastVideoLoader.ErrorType errorType, @Nullable Exception cause) {
            // Maps the loader's error type to a log event. Icon, endcard and video download
            // failures all report LOAD_FAILED with the DOWNLOAD_FAILED message.
            TrackingEvent errorEvent = null;
            switch (errorType) {
                case VIDEO_PLAYER_ICON_DOWNLOAD_ERROR:
                    errorEvent = TrackingEvent.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                case ENDCARD_IMAGE_DOWNLOAD_ERROR:
                    errorEvent = TrackingEvent.ENDCARD_IMAGE_LOAD_FAILED;
                    break;
                case VIDEO_DOWNLOAD_ERROR:
                case NO_VIDEO_RESOURCE_URL_IN_VAST:
                    errorEvent = TrackingEvent.VIDEO_LOAD_FAILED;
                    break;
            }
            logEvent(createEvent(errorEvent)
                    .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .setStackTrace(Log.getStackTraceString(cause)));
            listener.onAdError(new LorlevikAdError(LorlevikErrorCode.LOAD_FAILED, ErrorMessage.DOWNLOAD_FAILED.getMessage()));
        }

        @Override
        public void onVastError(@Nullable ErrorContainer errorContainer, @NonNull List<String> fallbackUrls) {
            // errorContainer may be null. In that case no VAST code is logged and the ERRORCODE
            // macro is left out, while TIMESTAMP is still set before the fallback URLs are sent.
            // The listener then receives WRONG_CONFIGURATION.
            String code = errorContainer != null ? String.valueOf(errorContainer.errorCode) : null;
            logEvent(createEvent(TrackingEvent.VAST_PARSE_ERROR)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setVastErrorCode(code));
            MacroKeyValue keyValue = new MacroKeyValue();
            if (errorContainer != null) {
                keyValue.put("ERRORCODE", errorContainer.errorCode.getValueString());
            }
            keyValue.put("TIMESTAMP", Utils.getTimestamp());
            getAdEventTracker().sendTrackingEvents(fallbackUrls, keyValue);
            listener.onAdError(new LorlevikAdError(LorlevikErrorCode.WRONG_CONFIGURATION, ErrorMessage.INTERNAL_ERROR.getMessage()));
        }
    }

    /**
     * Declaration order matters: handlers compare ordinals, so any new state must be placed where
     * its milestone occurs in playback.
     */
    private enum PlaybackState {
        NOT_READY,
        READY,
        STARTED,
        REACHED_FIRST_QUARTILE,
        REACHED_MIDPOINT,
        REACHED_THIRD_QUARTILE,
        REACHED_COMPLETE,
        SHOW_ENDCARD
    }

    /**
     * Deletes a cached video file on AsyncTask's background thread through the given cache
     * service.
     */
    static class CacheRemoveTask extends AsyncTask<String, Void, Void> {
        private final CacheService cacheService;

        public CacheRemoveTask(CacheService cacheService) {
            this.cacheService = cacheService;
        }

        @Override
        protected Void doInBackground(String... params) {
            removeFromCache(params);
            return null;
        }

        /**
         * Only the first URL passed is removed from the cache service.
         */
        protected Void removeFromCache(String... urls) {
            cacheService.remove(urls[0]);
            return null;
        }
    }
}
