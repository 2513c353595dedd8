/*
 * Declares the logging sink that the ad code reports through. It has one method per severity plus
 * a generic log that takes a LogLevel, and it maps WebView console message levels onto that
 * LogLevel scale.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.webkit.ConsoleMessage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AdLogger {
    void info(@NonNull String tag, @NonNull String message);
    void error(@NonNull String tag, @NonNull Throwable throwable);

    void debug(@NonNull String tag, @NonNull String message);
    void verbose(@NonNull String tag, @NonNull String message);
    void fatal(@NonNull String tag, @NonNull String message);
    void warn(@NonNull String tag, @NonNull String message);

    void log(@NonNull LogLevel logLevel, @NonNull String tag, @NonNull String message);

    enum LogLevel {
        VERBOSE("verbose", 0),
        DEBUG("debug", 1),
        INFO("info", 2),
        WARN("warn", 3),
        ERROR("error", 4);

        final String label;
        /**
         * Rank from 0 for VERBOSE up to 4 for ERROR, rising with severity.
         */
        final int level;

        LogLevel(@NonNull final String label, final int level) {
            this.label = label;
            this.level = level;
        }

        /**
         * Null maps to VERBOSE, and LOG and TIP also collapse into VERBOSE, so INFO is never
         * produced here. Any other console level throws IllegalArgumentException.
         */
        public static LogLevel fromMessageLevel(@Nullable ConsoleMessage.MessageLevel messageLevel) {
            if (messageLevel == null) {
                return VERBOSE;
            }
            switch (messageLevel) {
                case LOG:
                case TIP:
                    return VERBOSE;
                case DEBUG:
                    return DEBUG;
                case WARNING:
                    return WARN;
                case ERROR:
                    return ERROR;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
