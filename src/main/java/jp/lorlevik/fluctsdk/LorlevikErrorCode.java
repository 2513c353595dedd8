package jp.lorlevik.fluctsdk;

/**
 * Why an ad failed to load or play; {@link #getCode()} is the number that logs and adapters carry.
 */
public enum LorlevikErrorCode {
    /**
     * getCode values are fixed per constant, not taken from the ordinal, so the numbers stay the
     * same if constants move; keep them unique.
     */
    UNKNOWN(0),
    NOT_READY(1),
    NO_ADS(2),
    BAD_REQUEST(3),
    SERVER_ERROR(4),
    NOT_CONNECTED_TO_INTERNET(5),
    CONNECTION_TIMEOUT(6),
    LOAD_FAILED(7),
    VIDEO_PLAY_FAILED(8),
    WRONG_CONFIGURATION(9),
    ILLEGAL_STATE(10),
    UNSUPPORTED_OPERATION(11),
    ADVERTISING_ID_UNAVAILABLE(12),
    NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY(13),
    EXPIRED(14),
    INVALID_APP(15);

    private final int code;

    LorlevikErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
