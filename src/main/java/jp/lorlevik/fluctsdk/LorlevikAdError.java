package jp.lorlevik.fluctsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error reported to the app: its code and, where there is one, a message.
 */
public class LorlevikAdError {
    @NonNull
    private final LorlevikErrorCode code;
    @Nullable
    private final String message;

    /**
     * code must not be null; message may be.
     */
    public LorlevikAdError(@NonNull LorlevikErrorCode code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    @NonNull
    public LorlevikErrorCode getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
