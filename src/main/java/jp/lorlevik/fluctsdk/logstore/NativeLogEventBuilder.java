/*
 * Builds the LogEvent for native custom-rendering ads, sent to a fixed URL under a TrackingEvent
 * name. The constructor first sets every BuilderKey to JSON null, so each key holds null until a
 * setter overwrites it. The setters change single keys through putParam and return this builder
 * for chaining. Key names come from the private BuilderKey enum, event names from TrackingEvent
 * and media kinds from MediaType.
 */
package jp.lorlevik.fluctsdk.logstore;

import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.core.AdItem;
import jp.lorlevik.fluctsdk.core.AdResponse;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;

import org.json.JSONObject;

/**
 * ネイティブ広告用のログイベント。
 */
public class NativeLogEventBuilder extends LogEventBuilder<NativeLogEventBuilder> {

    /**
     * Gives the base LogEventBuilder this instance with its concrete type, by way of self.
     */
    @Override
    protected NativeLogEventBuilder getThis() {
        return self();
    }

    public NativeLogEventBuilder(TrackingEvent event) {
        // event.value is the string name of the tracking event; for example, VIDEO_START passes
        // video_start.
        super("https://collector.example/ncr/a", event.value);
        // Starting each key at JSONObject.NULL rather than Java null gives every key that no
        // setter touches an explicit JSON null value.
        for (BuilderKey key : BuilderKey.values()) {
            putParam(key, JSONObject.NULL);
        }
    }

    public NativeLogEventBuilder setProtocols(String value) {
        putParam(BuilderKey.PROTOCOLS, value);
        return this;
    }

    public NativeLogEventBuilder setApiVersion(String value) {
        putParam(BuilderKey.API_VERSION, value);
        return this;
    }

    public NativeLogEventBuilder setMimes(String value) {
        putParam(BuilderKey.MIMES, value);
        return this;
    }

    /**
     * Writes the vendor name and the deliver type, then the PKV triple through the base builder's
     * setPKV.
     */
    public NativeLogEventBuilder setAdItem(AdItem adItem) {
        putParam(BuilderKey.VENDOR_NAME, adItem.getVendorName());
        putParam(BuilderKey.DELIVER_TYPE, adItem.getType());
        // setPKV returns this same builder instance.
        return setPKV(adItem.getPkvPrimary(), adItem.getPkvKey(), adItem.getPkvValue());
    }

    /**
     * Takes only the PKV triple from the response; vendor and deliver type keep whatever values
     * they already have.
     */
    public NativeLogEventBuilder setAdResponse(AdResponse adResponse){
        return setPKV(adResponse.getPkvPrimary(), adResponse.getPkvKey(), adResponse.getPkvValue());
    }

    /**
     * 各要素のIDが設定されているかどうかを記録する。
     * @param lorlevikViewBinder {@link LorlevikViewBinder}
     */
    public NativeLogEventBuilder setElements(LorlevikViewBinder lorlevikViewBinder) {
        // Each element key is true when the binder has an id for that view and false when the
        // getter returns null. For example, a binder without an icon id gives e_icon false.
        putParam(BuilderKey.ELEMENT_TITLE, lorlevikViewBinder.getTitleId() != null);
        putParam(BuilderKey.ELEMENT_DESCRIPTION, lorlevikViewBinder.getDescriptionId() != null);
        putParam(BuilderKey.ELEMENT_MAIN_MEDIA, lorlevikViewBinder.getMainMediaLayoutId() != null);
        putParam(BuilderKey.ELEMENT_ICON, lorlevikViewBinder.getIconId() != null);
        putParam(BuilderKey.ELEMENT_ADCHOICE, lorlevikViewBinder.getAdchoiceId() != null);
        putParam(BuilderKey.ELEMENT_BUTTON_LABEL, lorlevikViewBinder.getCallToActionLabelId() != null);
        putParam(BuilderKey.ELEMENT_ADVERTISER_NAME, lorlevikViewBinder.getAdvertiserNameId() != null);
        putParam(BuilderKey.ELEMENT_PRODUCT_NAME, lorlevikViewBinder.getProductNameId() != null);
        return this;
    }

    public NativeLogEventBuilder setVastId(String vastId) {
        putParam(BuilderKey.VAST_ID, vastId);
        return this;
    }

    public NativeLogEventBuilder setMediaType(MediaType mediaType) {
        // Stores the enum's string value, video or image, rather than the constant name.
        putParam(BuilderKey.MEDIA_TYPE, mediaType.value);
        return this;
    }

    public NativeLogEventBuilder setVastErrorCode(String errorCode) {
        putParam(BuilderKey.VAST_ERROR_CODE, errorCode);
        return this;
    }

    /**
     * Maps the enum key to its JSON name before handing it to the base setParam. The value may be
     * null or JSONObject.NULL.
     */
    private void putParam(BuilderKey key, @Nullable Object v) {
        setParam(key.key, v);
    }

    @Override
    protected LogEvent.AdFormat getAdFormat() {
        // Every event from this builder carries the native custom rendering ad format.
        return LogEvent.AdFormat.NATIVE_CUSTOM_RENDERING;
    }

    protected NativeLogEventBuilder self() {
        return this;
    }

    //--------------- enum
    private enum BuilderKey {
        /**
         * JSON key names written by the setters above. The ELEMENT_ keys hold the booleans written
         * by setElements.
         */
        VAST_ID("vast_id"),
        VENDOR_NAME("vendor"),
        DELIVER_TYPE("deliver_type"),
        MEDIA_TYPE("media_type"),

        PROTOCOLS("protocols"),
        API_VERSION("api"),
        MIMES("mimes"),

        // setElements
        ELEMENT_TITLE("e_title"),
        ELEMENT_DESCRIPTION("e_description"),
        ELEMENT_MAIN_MEDIA("e_mainMedia"),
        ELEMENT_ICON("e_icon"),
        ELEMENT_ADCHOICE("e_adchoice"),
        ELEMENT_BUTTON_LABEL("e_buttonLabel"),
        ELEMENT_ADVERTISER_NAME("e_advertiserName"),
        ELEMENT_PRODUCT_NAME("e_productName"),

        VAST_ERROR_CODE("vast_error_code");

        private final String key;

        BuilderKey(String key) {
            this.key = key;
        }
    }

    /**
     * Event names passed to the base builder by the constructor. The value sent may differ from
     * the constant name: LORLEVIK_IMPRESSION sends lorlevik_imp.
     */
    public enum TrackingEvent {
        REQUEST_LORLEVIK("request_lorlevik"),
        FAILED_REQUEST("failed_request"),
        FAILED_MAKE_AD_CONFIG("failed_make_ad_config"),
        NOFILL("nofill"),
        ASSET_READY("asset_ready"),
        FAILED_READY("failed_ready"),
        VAST_PARSE_ERROR("vast_parse_error"),
        ICON_IMAGE_LOAD_FAILED("icon_image_load_failed"),
        VIDEO_PLAYER_ICON_DOWNLOAD_FAILED("video_player_icon_download_failed"),
        ENDCARD_IMAGE_LOAD_FAILED("endcard_image_load_failed"),
        STATIC_IMAGE_LOAD_FAILED("static_image_load_failed"),
        VIDEO_LOAD_FAILED("video_load_failed"),
        VIDEO_READY("video_ready"),
        FAILED_VIDEO_READY("failed_video_ready"),
        VIDEO_START("video_start"),
        VIDEO_FIRST_QUARTILE("video_first_quartile"),
        VIDEO_MIDPOINT("video_midpoint"),
        VIDEO_THIRD_QUARTILE("video_third_quartile"),
        VIDEO_COMPLETE("video_complete"),
        FAILED_PLAY("failed_play"),
        ENDCARD_VISIBLE("endcard_visible"),
        CLICK("click"),
        ENDCARD_CLICK("endcard_click"),
        CANNOT_OPEN_URL("cannot_open_url"),
        DESTROY("destroy"),
        LORLEVIK_IMPRESSION("lorlevik_imp"),
        VENDOR_IMPRESSION("vendor_imp"),
        CRASH("crash");

        private final String value;

        TrackingEvent(String value) {
            this.value = value;
        }
    }

    /**
     * Kind of main media, recorded under media_type by setMediaType.
     */
    public enum MediaType {
        VIDEO("video"),
        IMAGE("image");

        private final String value;

        MediaType(String value) {
            this.value = value;
        }
    }
}
