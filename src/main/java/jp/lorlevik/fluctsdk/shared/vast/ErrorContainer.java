package jp.lorlevik.fluctsdk.shared.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A VAST error: its code (the VAST error code number in value) and a message for the log.
 */
public class ErrorContainer {

    public enum Code {
        /**
         * 0 means no error. It is not a VAST error code.
         */
        VAST_ERROR_NO_ERROR(0),
        VAST_ERROR_XML_PARSE(100),
        // The ad holds no linear creative, the only kind the players show.
        VAST_ERROR_TRAFFICKING(200),
        VAST_ERROR_WRAPPER(300),
        VAST_ERROR_WRAPPER_TIMEOUT(301),
        VAST_ERROR_NO_ADS(303),
        VAST_ERROR_MEDIA_FILE_DISPLAY(405);

        /**
         * This number is what trackers receive in [ERRORCODE].
         */
        public final int value;

        Code(int value) {
            this.value = value;
        }

        /**
         * The number as the [ERRORCODE] macro takes it.
         */
        public String getValueString() {
            // For example, VAST_ERROR_NO_ADS gives "303".
            return String.valueOf(value);
        }
    }

    @NonNull
    public final Code errorCode;
    @Nullable
    public final String message;

    public ErrorContainer(@NonNull Code errorCode, @Nullable String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
