/*
 * Maps a status string to SUCCEEDED or FAILED; fromValue returns null for null or any unmatched
 * string, so callers must handle a missing status.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

enum ResultStatus {

    SUCCEEDED("succeeded"),
    FAILED("failed");

    final String value;

    ResultStatus(@NonNull String value) {
        this.value = value;
    }

    @Nullable
    public static ResultStatus fromValue(@Nullable String value) {
        for (ResultStatus status : ResultStatus.values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
