/*
 * Builds the log events of the rewarded video format on top of the generic LogEventBuilder. The
 * constructor hands the endpoint's URL and the event's value string to the base, which writes the
 * shared fields. Each setter here writes format-specific keys through the base's setParam and
 * returns the builder, so calls chain. When build() runs, getAdFormat supplies "rewarded_video" as
 * the ad format.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.config.NetworkInfo;
import jp.lorlevik.fluctsdk.logstore.RequestParam;
import jp.lorlevik.fluctsdk.rewardedvideo.RewardedVideoAdapter;

/**
 * Log events of the fullscreen video formats (rewarded video).
 */
public class FullscreenVideoLogEventBuilder extends LogEventBuilder<FullscreenVideoLogEventBuilder> {

    public FullscreenVideoLogEventBuilder(EndpointType endpointType, Event event) {
        // The base constructor writes the event name, SDK version and OS right away, so even an
        // event built with no setters carries them.
        super(endpointType.url, event.value);
    }

    @Override
    protected FullscreenVideoLogEventBuilder getThis() {
        // Lets the base's setters, such as setPKV, return this subclass, so setCreative and the
        // other setters here can follow them in one chain.
        return this;
    }

    @Override
    protected LogEvent.AdFormat getAdFormat() {
        return LogEvent.AdFormat.REWARDED_VIDEO;
    }

    public FullscreenVideoLogEventBuilder setSettings(LorlevikRewardedVideoSettings settings) {
        setParam(BuilderKey.TEST_MODE.key, settings.isTestMode());
        return setParam(BuilderKey.DEBUG_MODE.key, settings.isDebugMode());
    }

    /**
     * Which ad networks the app has switched on or off, by custom event class name.
     */
    public FullscreenVideoLogEventBuilder setActivations(Map<String, Boolean> activations) {
        // Each class name becomes a key holding its true or false value; two networks give an
        // object such as {"A":true,"B":false} under "activations".
        return setParam(BuilderKey.ACTIVATIONS.key, new JSONObject(activations));
    }

    public FullscreenVideoLogEventBuilder setCreativeJson(@Nullable JSONObject creative) {
        return setParam(BuilderKey.CREATIVE.key, creative);
    }

    public FullscreenVideoLogEventBuilder setCreative(NetworkInfo creative) {
        // Writes custom_event, priority and the three PKV keys. A later setCustomEventName
        // replaces the custom_event value, since a repeated key keeps only its last value.
        setCustomEventName(creative.getClassName());
        setParam(BuilderKey.PRIORITY.key, creative.getPriority());
        return setPKV(creative.getPkvP(), creative.getPkvK(), creative.getPkvV());
    }

    public FullscreenVideoLogEventBuilder setAdnwErrorCode(@Nullable String adnwErrorCode) {
        // Unlike the other setters here, this key comes from the shared RequestParam set.
        return setParam(RequestParam.ADNW_ERROR_CODE.key, adnwErrorCode);
    }

    public FullscreenVideoLogEventBuilder setCustomEventName(@Nullable String name) {
        return setParam(BuilderKey.CUSTOM_EVENT.key, name);
    }

    public FullscreenVideoLogEventBuilder setAdnw(@Nullable String adnw) {
        return setParam(BuilderKey.ADNW.key, adnw);
    }

    /**
     * The ad network of the waterfall step, and its SDK's version.
     */
    public FullscreenVideoLogEventBuilder setAdapter(RewardedVideoAdapter adapter) {
        setParam(BuilderKey.ADNW_SDK_VERSION.key, adapter.getSdkVersion());
        // setAdnw goes last so that its builder is returned. Calling setAdnw afterwards overrides
        // the adapter's network name.
        return setAdnw(adapter.getNetworkName());
    }

    /**
     * Keys used only by this format; the keys common to all formats live in RequestParam.
     */
    private enum BuilderKey {
        TEST_MODE("test"),
        DEBUG_MODE("debug"),
        ACTIVATIONS("activations"),
        CREATIVE("creative"),
        PRIORITY("priority"),
        CUSTOM_EVENT("custom_event"),
        ADNW("adnw"),
        ADNW_SDK_VERSION("adnw_sdk_version");

        private final String key;

        BuilderKey(String key) {
            this.key = key;
        }
    }

    public enum EndpointType {
        REWARDED("https://collector.example/rv/a");

        private final String url;

        EndpointType(String url) {
            this.url = url;
        }
    }

    /**
     * The value string, not the constant name, is sent as the event name.
     */
    public enum Event {
        INIT("init"),
        REQUEST_LORLEVIK("request_lorlevik"),
        NO_CONTENT("no_content"),
        FAILED_REQUEST("failed_request"),
        FAILED_MAKE_AD_CONFIG("failed_make_ad_config"),
        CREATIVE_PARSE_ERROR("creative_parse_error"),
        FAILED_MAKE_ADAPTERS("failed_make_adapters"),
        REQUEST_ADNW("request_adnw"),
        READY("ready"),
        FAILED_READY("failed_ready"),
        NOFILL("nofill"),
        VAST_PARSE_ERROR("vast_parse_error"),
        START("start"),
        COMPLETE("complete"),
        CLICK("click"),
        CLOSE("close"),
        FAILED_PLAY("failed_play"),
        CRASH("crash");

        private final String value;

        Event(String value) {
            this.value = value;
        }
    }
}
