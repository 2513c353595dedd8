/*
 * Maps each field of a tracking log request to the short key it is sent under; for example,
 * EVENT_NAME maps to e and SDK_VERSION to sv. Callers read the public key field, and the enum
 * holds no logic beyond this mapping.
 */
package jp.lorlevik.fluctsdk.logstore;

/**
 * トラッキング用イベントログのリクエストで使用するフィールドキー。
 */
public enum RequestParam {
    EVENT_NAME("e"),
    EVENT_TIME("t"),
    /**
     * Keys are case sensitive: GROUP_ID and UNIT_ID use uppercase G and U, while PKV_P uses
     * lowercase p.
     */
    GROUP_ID("G"),
    UNIT_ID("U"),
    PKV_P("p"),     // primary
    PKV_K("k"),
    PKV_V("v"),
    AD_FORMAT("adf"),
    PUBLISHER_USER_ID("pubid"),
    IFA("ifa"),
    LIMIT_AD_TRACKING("lmt"),
    ENV("env"),
    ENV_VERSION("envv"),
    BRIDGE_PLUGIN_VERSION("bpv"),
    SDK_VERSION("sv"),
    APP_VERSION("apv"),
    BUNDLE_IDENTIFIER("bundle"),
    ERROR_CODE("ec"),
    ADNW_ERROR_CODE("aec"),
    STACK_TRACE("st"),

    OS("os"),
    OS_VERSION("osv"),
    DEVICE_NAME("dn"),
    HARDWARE_VERSION("hwv"),
    LOCALE("loc"),
    DEVICE_DISK_SPACE("asc"),
    TIMEZONE("tz"),

    NETWORK("ns"),
    MOBILE_NETWORK_CODE("mnc"),
    MOBILE_COUNTRY_CODE("mcc"),

    USER_GENDER("gender"),
    USER_BIRTHDAY("birthday"),
    USER_AGE("age"),

    EXTRA_INFO("ext"),
    CHILD_DIRECTED("child"),
    UNDER_AGE_OF_CONSENT("underage"),
    MAX_AD_CONTENT_RATE("rate"),

    // media mediation
    MEDIATION_PLATFORM("mp"),
    MEDIATION_PLATFORM_SDK_VERSION("mpv");

    public final String key;

    RequestParam(String key) {
        this.key = key;
    }
}
