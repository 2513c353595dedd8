/*
 * Holds the behaviour shared by the native ad managers: building content from the ad item's asset,
 * tracking impressions while the ad view is visible, handling clicks and binding loaded images.
 * Subclasses supply the context, item, event tracker, image cache, click URL and extra tracker
 * lists. A caller sets the view with setAdView before startTracking, since the trackers are built
 * around the current adView. release and stopTracking end tracking. Results reach the app only
 * through the NativeAdListener in listener, which must be set before clicks, impressions or image
 * callbacks arrive.
 */
package jp.lorlevik.fluctsdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.adrequest.AdResponse;
import jp.lorlevik.fluctsdk.adrequest.ImageLoader;
import jp.lorlevik.fluctsdk.adrequest.ViewabilityTracker;
import jp.lorlevik.fluctsdk.logstore.BuilderCallback;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

abstract class BaseNativeAdManager {
    /**
     * Assigned by subclasses in setListener and used without null checks in the callbacks below.
     */
    protected NativeAdListener listener;
    /**
     * Receives every event that createEvent builds, through logEvent. Subclasses assign it in
     * their constructors.
     */
    protected BuilderCallback eventLogger;

    /**
     * View that is measured for visibility and handed to both trackers. It can be replaced before
     * a later startTracking.
     */
    @Nullable
    private View adView;
    @Nullable
    private ViewabilityTracker mainImpressionTracker;
    @Nullable
    private ViewabilityTracker vendorImpressionTracker;

    void setAdView(@Nullable View adView) {
        this.adView = adView;
    }

    @SuppressLint("ClickableViewAccessibility")
    LorlevikNativeAdContent.Builder createContentBuilder() {
        LorlevikNativeAdContent.Builder builder = new LorlevikNativeAdContent.Builder(getAdItem().getAsset().getTitle());
        builder.setDescription(getAdItem().getAsset().getDescription());
        builder.setIconURL(getAdItem().getAsset().getIconUrl());
        builder.setCallToActionLabel(getAdItem().getAsset().getButtonLabel());
        builder.setAdvertiserName(getAdItem().getAsset().getAdvertiserName());
        builder.setProductName(getAdItem().getAsset().getProductName());

        if(getAdItem().getAsset().getOptOutUrl() != null) {
            builder.setAdchoiceURL(getAdItem().getAsset().getOptOutIconUrl());
        }

        return builder;
    }

    /**
     * Starts the activity only if some activity resolves ACTION_VIEW for the URI. Otherwise it
     * returns false so the caller can log the failure, and startActivity never sees an
     * unresolvable intent.
     */
    boolean openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> actList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (actList != null && !actList.isEmpty()) {
            getContext().startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Fires each URL in list order through the subclass's tracker. name only labels the debug log
     * line.
     */
    void sendTrackingEvents(List<String> urls, String name) {
        for (String trackerUrl : urls) {
            getAdEventTracker().sendTrackingEvent(trackerUrl);
            LorlevikInternalLog.d("NativeAdManager", "[%s] tracking event url: [%s]", name, trackerUrl);
        }
    }

    abstract Context getContext();

    abstract NativeLogEventBuilder createEvent(NativeLogEventBuilder.TrackingEvent trackingEvent);

    void logEvent(NativeLogEventBuilder builder) {
        eventLogger.fillEvent(builder);
    }

    abstract void setListener(NativeAdListener listener);

    abstract AdEventTracker getAdEventTracker();

    abstract AdItem getAdItem();

    abstract LruCache<String, Bitmap> getImageCache();

    abstract String getClickUrl();
    abstract List<String> getAdditionalImpTrackers();
    abstract List<String> getVendorImpTrackers();


    /**
     * Returns the share of the ad view that is on screen, or 0 when no view is set.
     */
    float getVisibleRatio() {
        return calculateVisibleRatio(adView, new Rect());
    }

    @VisibleForTesting
    float calculateVisibleRatio(View view, Rect visibleRect) {
        if (view == null) return 0;
        if (view.getVisibility() != View.VISIBLE) return 0;
        if (!view.getGlobalVisibleRect(visibleRect)) return 0;

        float ratio = ((float) visibleRect.width() * visibleRect.height());
        ratio = ratio / ((float) view.getWidth() * view.getHeight());
        return ratio;
    }

    /**
     * The main (lorlevik) tracker is started before the vendor tracker.
     */
    void startTracking() {
        startMainImpressionTracking();
        startVendorImpressionTracking();
    }

    /**
     * On a repeat call the existing tracker is only re-attached to the current adView. Its trigger
     * and listener are kept and it is not rebuilt.
     */
    private void startMainImpressionTracking() {
        if (mainImpressionTracker != null) {
            mainImpressionTracker.attachView(adView);
            return;
        }

        mainImpressionTracker = new ViewabilityTracker(adView, getAdItem().getLorlevikImpTrigger(),
                new ViewabilityTracker.ViewabilityListener() {
                    @Override
                    public void onViewable() {
                        // The event is logged first. Then the lorlevik trackers are sent, then any
                        // additional trackers.
                        logEvent(createEvent(NativeLogEventBuilder.TrackingEvent.LORLEVIK_IMPRESSION));
                        sendTrackingEvents(getAdItem().getLorlevikImpTrigger().getImpTrackers(), "imp");
                        sendTrackingEvents(getAdditionalImpTrackers(), "additional event on imp");
                    }
                });
    }

    /**
     * Follows the same reuse rule as the main tracker. Vendor URLs come from getVendorImpTrackers,
     * so each subclass chooses the list.
     */
    private void startVendorImpressionTracking() {
        if (vendorImpressionTracker != null) {
            vendorImpressionTracker.attachView(adView);
            return;
        }

        vendorImpressionTracker = new ViewabilityTracker(adView, getAdItem().getVendorImpTrigger(),
                new ViewabilityTracker.ViewabilityListener() {
                    @Override
                    public void onViewable() {
                        logEvent(createEvent(NativeLogEventBuilder.TrackingEvent.VENDOR_IMPRESSION));
                        sendTrackingEvents(getVendorImpTrackers(), "imp");
                    }
                });
    }

    /**
     * fluctインプレッショントラッカーの送信完了時に一度だけインプレッションを通知する
     */
    class ImpressionFinishListener implements AdEventTracker.OnFinishListener {
        /**
         * Latches after the first match, so a later response, such as one from a second tracker
         * URL, does not report the impression again.
         */
        private boolean finished = false;

        @Override
        public void onFinish(@Nullable AdResponse adResponse, @Nullable Exception exception) {
            // Missing responses and failed requests are ignored and leave the latch open, so a
            // later successful tracker can still report.
            if (finished || adResponse == null || exception != null) {
                return;
            }

            // A response counts only if its request URI exactly equals one of the lorlevik impression
            // trackers. Vendor tracker responses never match.
            String impressionUrl = adResponse.getRequest().getUrl().toString();
            for (String tracker : getAdItem().getLorlevikImpTrigger().getImpTrackers()) {
                if (tracker.equals(impressionUrl)) {
                    listener.onAdImpression();
                    finished = true;
                    break;
                }
            }
        }
    }

    /**
     * Stops both trackers, then evicts the icon from the shared cache. Subclasses evict their own
     * media images after calling this.
     */
    void release() {
        stopTracking();

        if (getAdItem().getAsset().getIconUrl() != null) {
            getImageCache().remove(getAdItem().getAsset().getIconUrl());
        }
    }

    /**
     * The null checks cover a call made before startTracking ever ran.
     */
    void stopTracking() {
        if (mainImpressionTracker != null) mainImpressionTracker.stop();
        if (vendorImpressionTracker != null) vendorImpressionTracker.stop();
    }

    /**
     * Uses a new ImageLoader on each call. The callback reads the bitmap back from the cache by
     * URL and reports by slot.
     */
    void loadImage(String url, ImageView imageView, NativeAdViewHolder.ImageSlot imageSlot) {
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.load(url, getImageCache(), new ImageBindCallback(url, imageView, imageSlot));
    }

    void bindClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v);
            }
        });
    }

    /**
     * Adchoice views open the opt-out URL and log nothing on success. Other views log CLICK and
     * open the click URL. A null URL, or one no activity handles, logs CANNOT_OPEN_URL with the
     * URL, and onAdClicked is called in every case.
     */
    void handleClick(View view) {
        String clickUrl;
        if(view instanceof LorlevikNativeAdAdchoiceView) {
            clickUrl = getAdItem().getAsset().getOptOutUrl();
        } else {
            clickUrl = getClickUrl();
            logEvent(createEvent(NativeLogEventBuilder.TrackingEvent.CLICK));
        }

        if(clickUrl == null || !openUrl(clickUrl)){
            logEvent(createEvent(NativeLogEventBuilder.TrackingEvent.CANNOT_OPEN_URL)
                    .setExtraInfo(clickUrl));
        }
        listener.onAdClicked();
    }

    class ImageBindCallback implements ImageLoader.ImageLoadCallback {
        private final String url;
        private final ImageView imageView;
        private final NativeAdViewHolder.ImageSlot imageSlot;

        ImageBindCallback(String url, ImageView imageView, NativeAdViewHolder.ImageSlot imageSlot) {
            this.url = url;
            this.imageView = imageView;
            this.imageSlot = imageSlot;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onLoaded(LruCache<String, Bitmap> cache) {
            // The loader hands back only the cache, so the bitmap is looked up by this callback's
            // URL.
            imageView.setImageBitmap(cache.get(url));
            // Makes the loaded image clickable through handleClick, like the other parts of the
            // ad.
            bindClickListener(imageView);

            // Only the main image reports completion; icon and adchoice loads finish without a
            // listener call.
            if (imageSlot == NativeAdViewHolder.ImageSlot.MAIN_IMAGE) {
                listener.onMainImageLoaded();
            }
        }

        @Override
        public void onError(Exception exception) {
            // Each slot picks its own failure event. Any image failure, the icon included, is
            // reported to the listener as LOAD_FAILED.
            NativeLogEventBuilder.TrackingEvent trackingEvent = null;
            switch(imageSlot) {
                case ICON:
                    trackingEvent = NativeLogEventBuilder.TrackingEvent.ICON_IMAGE_LOAD_FAILED;
                    break;
                case MAIN_IMAGE:
                    trackingEvent = NativeLogEventBuilder.TrackingEvent.STATIC_IMAGE_LOAD_FAILED;
                    break;
                case ADCHOICE:
                    trackingEvent = NativeLogEventBuilder.TrackingEvent.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                default:
                    break;
            }

            logEvent(createEvent(trackingEvent).setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .setStackTrace(Log.getStackTraceString(exception)));

            listener.onAdLoadFailed(LorlevikErrorCode.LOAD_FAILED);
        }
    }

    interface NativeAdListener {
        void onAdLoaded(LorlevikNativeAdContent adContent);
        void onAdLoadFailed(LorlevikErrorCode errorCode);
        void onAdClicked();
        void onAdImpression();
        void onMainImageLoaded();
        void onAdError(LorlevikAdError error);
    }
}
