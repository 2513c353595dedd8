/*
 * Closes a Closeable, skipping null and swallowing any IOException, so cleanup code never throws
 * from close.
 */
package jp.lorlevik.fluctsdk.diskcache;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

final class IoUtils {
    private IoUtils() {
    }

    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
