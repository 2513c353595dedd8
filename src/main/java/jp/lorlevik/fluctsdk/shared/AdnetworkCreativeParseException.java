package jp.lorlevik.fluctsdk.shared;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Thrown by a custom event that cannot use its creative's parameters.
 */
public class AdnetworkCreativeParseException extends RuntimeException {
    public final LorlevikErrorCode errorCode;

    public AdnetworkCreativeParseException(LorlevikErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }
}
