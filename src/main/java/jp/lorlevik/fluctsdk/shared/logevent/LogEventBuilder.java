package jp.lorlevik.fluctsdk.shared.logevent;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.logstore.RequestParam;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;

/**
 * Builds a {@link LogEvent} for one endpoint. The setters return the subclass's type, so calls
 * chain across the base and the subclass.
 */
public abstract class LogEventBuilder<T extends LogEventBuilder<T>> {
    private final String endpoint;
    private final String eventName;
    private final JSONObject params = new JSONObject();
    @Nullable
    private LogEventDataProvider dataProvider;

    protected LogEventBuilder(String endpoint, String eventName) {
        this.endpoint = endpoint;
        this.eventName = eventName;
        // Every event carries these three fields. A later setParam with the same key replaces
        // them.
        setParam(RequestParam.EVENT_NAME.key, eventName);
        setParam(RequestParam.SDK_VERSION.key, Lorlevik.getVersion());
        setParam(RequestParam.OS.key, "Android");
    }

    protected abstract T getThis();

    protected abstract LogEvent.AdFormat getAdFormat();

    /**
     * A null value is stored as JSON null, so the key is still sent.
     */
    protected T setParam(String key, @Nullable Object value) {
        try {
            // In org.json, put with a null value removes the key, so JSONObject.NULL keeps it.
            params.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
        return getThis();
    }

    public T setPKV(@Nullable String p, @Nullable String k, @Nullable String v) {
        setParam(RequestParam.PKV_P.key, p);
        setParam(RequestParam.PKV_K.key, k);
        return setParam(RequestParam.PKV_V.key, v);
    }

    public T setMediaId(MediaId mediaId) {
        setParam(RequestParam.GROUP_ID.key, mediaId.getGroupId());
        return setParam(RequestParam.UNIT_ID.key, mediaId.getUnitId());
    }

    public T setDataProvider(@Nullable LogEventDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        return getThis();
    }

    /**
     * Before the advertising id is known the info is null and neither key is sent.
     */
    public T setAdInfo(@Nullable AdvertisingInfo adInfo) {
        if (adInfo == null) {
            return getThis();
        }
        setParam(RequestParam.IFA.key, adInfo.getAdvertisingId());
        return setParam(RequestParam.LIMIT_AD_TRACKING.key, adInfo.isLmt());
    }

    /**
     * As in the ad request, age, birthday and gender are left out when child-directed treatment
     * is required.
     */
    public T setUserTargetingInfo(LorlevikAdRequestTargeting targeting) {
        // The child-directed flag decides both which fields are left out and the value sent below.
        boolean childDirected = ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs());
        if (!childDirected) {
            if (targeting.getAge() != null) {
                setParam(RequestParam.USER_AGE.key, targeting.getAge());
            }
            if (targeting.getBirthday() != null) {
                setParam(RequestParam.USER_BIRTHDAY.key,
                        new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(targeting.getBirthday()));
            }
            if (targeting.getGender() != null) {
                // Sent as the enum ordinal, so reordering the gender constants changes the numbers
                // sent.
                setParam(RequestParam.USER_GENDER.key, targeting.getGender().ordinal());
            }
        }
        MaxAdContentRating rating = ChildDirectedConfigs.getRequiredMaxAdContentRating(targeting.getChildDirectedConfigs());
        if (rating != null) {
            // Sent only when the configs require a rating. Otherwise the key is absent.
            setParam(RequestParam.MAX_AD_CONTENT_RATE.key, rating.label);
        }
        // Always sent, true or false, unlike the user fields above.
        setParam(RequestParam.CHILD_DIRECTED.key, childDirected);
        return setParam(RequestParam.UNDER_AGE_OF_CONSENT.key, targeting.isUnderAgeOfConsent());
    }

    public T setErrorCode(LorlevikErrorCode errorCode) {
        return setParam(RequestParam.ERROR_CODE.key, errorCode.getCode());
    }

    public T setStackTrace(@Nullable String stackTrace) {
        return setParam(RequestParam.STACK_TRACE.key, stackTrace);
    }

    public T setExtraInfo(@Nullable String extraInfo) {
        return setParam(RequestParam.EXTRA_INFO.key, extraInfo);
    }

    /**
     * The event time is when the event is built; the provider's values are added later, by
     * {@link LogEvent#loadProvider()}.
     */
    public LogEvent build() {
        // Every build hands out this same params object. A second build, or a setter called after
        // it, changes the event already built.
        setParam(RequestParam.AD_FORMAT.key, getAdFormat().value);
        // Milliseconds since the epoch.
        setParam(RequestParam.EVENT_TIME.key, System.currentTimeMillis());
        return new LogEvent(endpoint, eventName, params, dataProvider);
    }
}
