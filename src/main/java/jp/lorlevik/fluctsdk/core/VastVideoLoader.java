/*
 * Prepares a VAST video ad for playback. load parses the ad item's VAST tag, then walks a chain of
 * steps that fetch player icons into the shared bitmap cache, download the video file through the
 * cache service and fetch the end card image. The last step hands the filled AdState to the
 * listener. Each step passes the same AdState on through ChainStep.next, and asynchronous steps
 * resume from their download callbacks, so only one download runs at a time.
 * VastParseStep.downloadAssets builds the rest of the chain after a media file is found, setting
 * the parse step's next link just before it is followed. cancel sets a flag that success callbacks
 * check, and stops the downloader and image loader.
 */
package jp.lorlevik.fluctsdk.core;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.adrequest.ImageLoader;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.network.VideoDownloader;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

public class VastVideoLoader {

    /**
     * Set by load and again by each ImageDownloadStep constructor; callbacks read it when
     * reporting results.
     */
    @Nullable
    private VastLoadListener listener;

    /**
     * Reason passed to onError; the sound and play icons share VIDEO_PLAYER_ICON_DOWNLOAD_ERROR.
     */
    enum ErrorType {
        NO_VIDEO_RESOURCE_URL_IN_VAST,
        VIDEO_PLAYER_ICON_DOWNLOAD_ERROR,
        ENDCARD_IMAGE_DOWNLOAD_ERROR,
        VIDEO_DOWNLOAD_ERROR,
    }

    /**
     * onVastError reports parse failures with the VAST error trackers, or an empty list when no
     * VastAd was produced. onError reports the later stages, and onLoaded ends a successful chain.
     */
    interface VastLoadListener {
        void onError(ErrorType errorType, @Nullable Exception e);
        void onVastError(@Nullable ErrorContainer errorContainer, @NonNull List<String> errorTrackers);
        void onLoaded(AdState state);
    }

    /**
     * Never reset once set, so after cancel a later load stops at the parse success callback.
     * Checked by the parse success, download success and final steps.
     */
    private boolean cancelled = false;
    private final VideoAdItem adItem;
    private final CacheService cacheService;
    /**
     * Shared bitmap cache: image steps skip URLs already in it, and the AdState getters read from
     * it.
     */
    private final LruCache<String, Bitmap> imageCache;
    private final ImageLoader imageLoader;
    private final VideoDownloader videoDownloader;
    private final VastParser vastParser;

    VastVideoLoader(VideoAdItem adItem, CacheService cacheService, LruCache<String, Bitmap> cache, ImageLoader imageLoader, VideoDownloader videoDownloader, VastParser vastParser) {
        this.adItem = adItem;
        this.cacheService = cacheService;
        this.imageCache = cache;
        this.imageLoader = imageLoader;
        this.videoDownloader = videoDownloader;
        this.vastParser = vastParser;
    }

    /**
     * Returns before any result, since parsing and each download report back through callbacks.
     * The listener is stored before parsing starts because the parse callbacks read the field.
     */
    void load(VastLoadListener listener) {
        this.listener = listener;

        new VastParseStep()
                .handle(new AdState(imageCache));
    }

    /**
     * Stops active downloads, and makes later success callbacks end the chain; the parser is not
     * stopped here.
     */
    void cancel() {
        this.cancelled = true;
        this.videoDownloader.cancel();
        this.imageLoader.cancel();
    }

    /**
     * Collects what the chain produces: the parsed ad, media file and end card URL, and after the
     * video download the local file path in videoUrl. Bitmaps are not held here; they are looked
     * up by URL in the shared cache.
     */
    static class AdState {
        @Nullable
        private VastAd vastAd;
        private String videoUrl;
        private VastMediaFile mediaFile;
        @Nullable
        private String endcardUrl;
        private final LruCache<String, Bitmap> cache;

        AdState(LruCache<String, Bitmap> cache) {
            this.cache = cache;
        }

        @Nullable public String getEndcardUrl() {
            return endcardUrl;
        }

        public void setEndcardUrl(@Nullable String endcardUrl) {
            this.endcardUrl = endcardUrl;
        }

        @Nullable
        VastAd getVastAd() {
            return vastAd;
        }

        public void setVastAd(@Nullable VastAd vastAd) {
            this.vastAd = vastAd;
        }

        String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        VastMediaFile getMediaFile() {
            return mediaFile;
        }

        public void setMediaFile(VastMediaFile mediaFile) {
            this.mediaFile = mediaFile;
        }

        /**
         * Null when the VAST had no companion static resource, or when the bitmap has been evicted
         * from the LRU cache.
         */
        @Nullable
        Bitmap getEndcardBitmap() {
            if (endcardUrl == null) {
                return null;
            }
            return cache.get(endcardUrl);
        }

        /**
         * Reads the same fixed URL that downloadAssets fetches; null if that entry has been
         * evicted.
         */
        Bitmap getSoundOnBitmap() {
            return cache.get("https://cdn.sdk-assets.example/sdk/img/a/ncr/sound_on.png");
        }

        Bitmap getSoundOffBitmap() {
            return cache.get("https://cdn.sdk-assets.example/sdk/img/a/ncr/sound_off.png");
        }

        /**
         * This icon is fetched only when the video is not autoplay, so for autoplay ads it is null
         * unless an earlier load cached it.
         */
        Bitmap getVideoPlayBitmap() {
            return cache.get("https://cdn.sdk-assets.example/sdk/img/a/ncr/video_play.png");
        }

        public LruCache<String, Bitmap> getCache() {
            return cache;
        }
    }

    /**
     * First link: registers a parser listener, then starts parsing the ad item's VAST tag.
     */
    class VastParseStep extends ChainStep {
        @Override
        void handle(final AdState state) {
            vastParser.setListener(new VastParser.Listener() {
                @Override
                public void vastParserFailedToParse(@Nullable VastAd vastAd, ErrorContainer errorContainer) {
                    // Any partial VastAd is kept in the state, and its error trackers go to
                    // onVastError; the chain stops here.
                    state.setVastAd(vastAd);
                    if (listener != null) {
                        listener.onVastError(errorContainer,
                                vastAd != null ? vastAd.errors : Collections.emptyList());
                    }
                }

                @Override
                public void vastParserParsedSuccessfully(VastAd vastAd) {
                    if (cancelled) {
                        return;
                    }

                    String endcardUrl = null;
                    VastMediaFile file = vastAd.getMediaFile();
                    // A media file is required; without one the load ends with
                    // NO_VIDEO_RESOURCE_URL_IN_VAST before any download starts.
                    if (file == null) {
                        if (listener != null) {
                            listener.onError(ErrorType.NO_VIDEO_RESOURCE_URL_IN_VAST, null);
                        }
                        return;
                    }
                    state.setVastAd(vastAd);
                    state.setMediaFile(file);
                    // The end card URL is set only when the companion ad has a static resource;
                    // otherwise it stays null and the end card step passes straight through.
                    if (vastAd.getCompanionAd() != null && vastAd.getCompanionAd().staticResource != null) {
                        endcardUrl = vastAd.getCompanionAd().staticResource.url;
                        state.setEndcardUrl(endcardUrl);
                    }

                    // downloadAssets wires this step's next link, which the following line then
                    // follows.
                    downloadAssets(file.uri, endcardUrl);
                    next.handle(state);
                }
            });
            vastParser.parseVast(adItem.getVideoAsset().getVastTag());
        }

        @VisibleForTesting
        void downloadAssets(final String videoFileUrl, String endcardImageUrl) {
            ImageDownloadStep downloadSoundOff = new ImageDownloadStep("https://cdn.sdk-assets.example/sdk/img/a/ncr/sound_off.png", listener, imageLoader, ErrorType.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR);
            ImageDownloadStep downloadSoundOn = new ImageDownloadStep("https://cdn.sdk-assets.example/sdk/img/a/ncr/sound_on.png", listener, imageLoader, ErrorType.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR);
            ImageDownloadStep downloadVideoPlay = new ImageDownloadStep("https://cdn.sdk-assets.example/sdk/img/a/ncr/video_play.png", listener, imageLoader, ErrorType.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR);
            ImageDownloadStep downloadEndcard = new ImageDownloadStep(endcardImageUrl, listener, imageLoader, ErrorType.ENDCARD_IMAGE_DOWNLOAD_ERROR);

            // The video step sits between the icons and the end card, so the end card is fetched
            // only after the video download succeeds.
            VideoDownloadStep videoDownload = new VideoDownloadStep(videoFileUrl);
            ListenerStep listenerStep = new ListenerStep(listener);

            if (!adItem.getVideoAsset().isAutoPlay()) {
                setNext(downloadVideoPlay);
                downloadVideoPlay.setNext(downloadSoundOff);
            } else {
                setNext(downloadSoundOff);
            }
            downloadSoundOff.setNext(downloadSoundOn);
            downloadSoundOn.setNext(videoDownload);
            videoDownload.setNext(downloadEndcard);
            downloadEndcard.setNext(listenerStep);
        }
    }

    /**
     * Fetches one image into the shared cache, unless the URL is null or the image is already
     * cached, then continues with the next step.
     */
    class ImageDownloadStep extends ChainStep {
        private final String url;
        private final ImageLoader imageLoader;
        private final ErrorType errorType;

        ImageDownloadStep(String url, @Nullable VastLoadListener listener, ImageLoader imageLoader, ErrorType errorType) {
            this.url = url;
            // Replaces the loader's listener with the given one
            VastVideoLoader.this.listener = listener;
            this.imageLoader = imageLoader;
            this.errorType = errorType;
        }

        @Override
        void handle(AdState state) {
            // A null or already cached URL skips the loader and continues synchronously. For
            // example, an icon cached by an earlier load is not fetched again when the same cache
            // instance is passed in.
            if (url != null && state.getCache().get(url) == null) {
                // Images land in imageCache, the same cache that state.getCache() returns, because
                // load built the state from it.
                imageLoader.load(url, imageCache, new CacheCallback(state, next, errorType));
            } else {
                if (next != null) {
                    next.handle(state);
                }
            }
        }
    }

    /**
     * Always calls the downloader; unlike the image steps, it has no cached shortcut.
     */
    class VideoDownloadStep extends ChainStep {
        private final String url;

        VideoDownloadStep(String url) {
            this.url = url;
        }

        @Override
        void handle(AdState state) {
            videoDownloader.execute(url, cacheService, new VideoDownloadListener(state, next));
        }
    }

    /**
     * Stores the downloaded file's local path as the state's video URL and continues. A failure
     * ends the chain with VIDEO_DOWNLOAD_ERROR.
     */
    class VideoDownloadListener implements VideoDownloader.Listener {
        private final AdState state;
        private final ChainStep next;

        public VideoDownloadListener(AdState state, ChainStep next) {
            this.state = state;
            this.next = next;
        }

        @Override
        public void onSuccess(String backingFilePath) {
            if (cancelled) {
                return;
            }

            state.setVideoUrl(backingFilePath);
            if (next != null) {
                next.handle(state);
            }
        }

        @Override
        public void onFailure(Exception reason) {
            if (listener != null) {
                listener.onError(ErrorType.VIDEO_DOWNLOAD_ERROR, reason);
            }
        }
    }

    /**
     * Continues the chain once an image is in the cache; the cache argument goes unused because
     * steps read the shared cache. On error the chain stops with this step's error type.
     */
    class CacheCallback implements ImageLoader.ImageLoadCallback {
        private final AdState state;
        private final ChainStep next;
        private final ErrorType errorType;

        public CacheCallback(AdState state, ChainStep next, ErrorType errorType) {
            this.state = state;
            this.next = next;
            this.errorType = errorType;
        }

        @Override
        public void onLoaded(LruCache<String, Bitmap> cache) {
            if (cancelled) {
                return;
            }

            if (next != null) {
                next.handle(state);
            }
        }

        @Override
        public void onError(Exception e) {
            if (listener != null) {
                listener.onError(errorType, e);
            }
        }
    }

    /**
     * Last link: delivers the finished state through onLoaded unless cancelled. It uses its own
     * listener reference, captured when the chain was built, and throws if that reference is null.
     */
    class ListenerStep extends ChainStep {
        @Nullable
        private final VastLoadListener listener;

        public ListenerStep(VastLoadListener listener) {
            this.listener = listener;
        }

        @Override
        void handle(AdState state) {
            if (cancelled) {
                return;
            }

            if (listener == null) {
                throw new IllegalStateException("no listener for callback");
            }
            listener.onLoaded(state);
        }
    }
}
