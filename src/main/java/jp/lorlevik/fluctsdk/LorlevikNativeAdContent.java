/*
 * Holds a loaded native ad's texts, image URLs and video view, built once through the Builder and
 * read through getters. The builder starts from a title and collects every other value through
 * chained setters, each returning the same builder. build copies the current values into a new
 * content object whose fields cannot be reassigned, so later builder calls leave content already
 * built unchanged. The ad type is not stored; it is derived from whether a video view was set.
 */
package jp.lorlevik.fluctsdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The texts and media of a loaded native ad. An image ad has a main image URL, a video ad a video
 * view.
 */
public class LorlevikNativeAdContent {

    public enum AdType {
        IMAGE,
        VIDEO
    }

    /**
     * The Builder's constructor requires only the title, but nothing checks it against null.
     */
    private final String title;
    @Nullable private final String description;
    @Nullable private final String iconURL;
    @Nullable private final String callToActionLabel;
    @Nullable private final String advertiserName;
    @Nullable private final String productName;
    @Nullable private final String adchoiceURL;
    @Nullable private final String mainImageURL;
    @Nullable private final View videoView;

    /**
     * Private, so a content object comes only from Builder.build, which passes itself in.
     */
    private LorlevikNativeAdContent(Builder builder) {
        title = builder.title;
        description = builder.description;
        iconURL = builder.iconURL;
        callToActionLabel = builder.callToActionLabel;
        advertiserName = builder.advertiserName;
        productName = builder.productName;
        adchoiceURL = builder.adchoiceURL;
        mainImageURL = builder.mainImageURL;
        videoView = builder.videoView;
    }

    @NonNull
    public AdType getAdType() {
        // A video view decides the type even when a main image URL is also set; with neither set,
        // the type is IMAGE.
        return videoView != null ? AdType.VIDEO : AdType.IMAGE;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIconURL() {
        return iconURL;
    }

    @Nullable
    public String getCallToActionLabel() {
        return callToActionLabel;
    }

    @Nullable
    public String getAdvertiserName() {
        return advertiserName;
    }

    @Nullable
    public String getProductName() {
        return productName;
    }

    @Nullable
    public String getAdchoiceURL() {
        return adchoiceURL;
    }

    @Nullable
    public String getMainImageURL() {
        return mainImageURL;
    }

    @Nullable
    public View getVideoView() {
        return videoView;
    }

    public static class Builder {
        private final String title;
        private String description;
        private String iconURL;
        private String callToActionLabel;
        private String advertiserName;
        private String productName;
        private String adchoiceURL;
        private String mainImageURL;
        private View videoView;

        public Builder(String title) {
            this.title = title;
        }

        public Builder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        public Builder setIconURL(@Nullable String iconURL) {
            this.iconURL = iconURL;
            return this;
        }

        public Builder setCallToActionLabel(@Nullable String callToActionLabel) {
            this.callToActionLabel = callToActionLabel;
            return this;
        }

        public Builder setAdvertiserName(@Nullable String advertiserName) {
            this.advertiserName = advertiserName;
            return this;
        }

        public Builder setProductName(@Nullable String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setAdchoiceURL(@Nullable String adchoiceURL) {
            this.adchoiceURL = adchoiceURL;
            return this;
        }

        /**
         * Setting a main image URL does not by itself make the type IMAGE; only the absence of a
         * video view does.
         */
        public Builder setMainImageURL(String mainImageURL) {
            this.mainImageURL = mainImageURL;
            return this;
        }

        /**
         * A non-null view here makes getAdType report VIDEO for any content built afterwards.
         */
        public Builder setVideoView(View videoView) {
            this.videoView = videoView;
            return this;
        }

        /**
         * Each call makes a new content object from the builder's current values, so one builder
         * can produce several.
         */
        public LorlevikNativeAdContent build() {
            return new LorlevikNativeAdContent(this);
        }
    }
}
