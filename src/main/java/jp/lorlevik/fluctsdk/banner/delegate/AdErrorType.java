/*
 * Turns the error-type strings this code receives into enum constants and then into the SDK-wide
 * LorlevikErrorCode, with null standing for an unrecognized value in between.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

public enum AdErrorType {

    SERVER_ERROR("server_error"),
    NO_ADS("no_ads"),
    BAD_REQUEST("bad_request");

    final String value;

    AdErrorType(@NonNull String value) {
        this.value = value;
    }

    /**
     * Scans the constants in order; a null or unmatched string returns null, because equals never
     * matches null.
     */
    @Nullable
    public static AdErrorType fromValue(@Nullable String value) {
        for(AdErrorType type : AdErrorType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @NonNull
    public static LorlevikErrorCode toLorlevikErrorCode(@Nullable AdErrorType type) {
        // null becomes UNKNOWN, so a string that fromValue could not match still yields a code.
        if (type == null) {
            return LorlevikErrorCode.UNKNOWN;
        }
        switch (type) {
            case SERVER_ERROR:
                return LorlevikErrorCode.SERVER_ERROR;
            case NO_ADS:
                return LorlevikErrorCode.NO_ADS;
            case BAD_REQUEST:
                return LorlevikErrorCode.BAD_REQUEST;
        }
        // Reached only if a constant has no case above.
        return LorlevikErrorCode.UNKNOWN;
    }
}
