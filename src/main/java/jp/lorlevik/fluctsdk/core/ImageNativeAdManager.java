/*
 * Manages an image native ad. It delivers content to the listener as soon as one is set, fires
 * impression trackers through the shared base logic, and frees its cached images on release. Every
 * event it logs carries the IMAGE media type. The public constructor creates its own
 * AdEventTracker, while the package-visible one accepts a supplied tracker.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.logstore.BuilderCallback;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

/**
 * ネイティブ広告アイテムの管理クラス
 */
public class ImageNativeAdManager extends BaseNativeAdManager {
    private final Context context;
    private final ImageAdItem adItem;
    private final AdEventTracker eventTracker;
    private final LruCache<String, Bitmap> imageCache;

    public ImageNativeAdManager(Context context, ImageAdItem adItem, LruCache<String, Bitmap> imageCache, BuilderCallback logEventBuilderCallback) {
        this(context, adItem, new AdEventTracker(), imageCache, logEventBuilderCallback);
    }

    @VisibleForTesting
    ImageNativeAdManager(Context context, ImageAdItem adItem, AdEventTracker eventTracker, LruCache<String, Bitmap> imageCache, BuilderCallback logEventBuilderCallback) {
        this.context = context;
        this.adItem = adItem;
        this.eventTracker = eventTracker;
        // The finish listener is registered here, before any tracking starts. It turns a completed
        // lorlevik impression request into onAdImpression.
        this.eventTracker.setOnFinishListener(new ImpressionFinishListener());
        this.imageCache = imageCache;
        this.eventLogger = logEventBuilderCallback;
    }

    @Override
    public void setListener(NativeAdListener listener) {
        this.listener = listener;

        LorlevikNativeAdContent adContent = createContentBuilder()
                .setMainImageURL(adItem.getImageAsset().getMainImageUrl())
                .build();
        logEvent(createEvent(NativeLogEventBuilder.TrackingEvent.ASSET_READY));
        this.listener.onAdLoaded(adContent);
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
        return imageCache;
    }

    /**
     * Clickされた時の遷移先URLを取得する
     *
     * @return Click URL
     */
    @Override
    public String getClickUrl() {
        return adItem.getImageAsset().getLinkUrl();
    }

    /**
     * 管理中のリソースを開放する
     */
    @Override
    void release() {
        super.release();
        imageCache.remove(adItem.getImageAsset().getMainImageUrl());
    }

    @Override
    NativeLogEventBuilder createEvent(NativeLogEventBuilder.TrackingEvent trackingEvent) {
        return new NativeLogEventBuilder(trackingEvent)
                .setMediaType(NativeLogEventBuilder.MediaType.IMAGE);
    }

    /**
     * Image ads have no extra trackers to fire together with the lorlevik impression.
     */
    @Override
    List<String> getAdditionalImpTrackers() {
        return Collections.emptyList();
    }

    /**
     * Vendor impression URLs are exactly the trackers of the vendor trigger from the JSON.
     */
    @Override
    List<String> getVendorImpTrackers() {
        return adItem.getVendorImpTrigger().getImpTrackers();
    }
}
