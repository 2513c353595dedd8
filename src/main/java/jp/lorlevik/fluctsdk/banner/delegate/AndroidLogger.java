/*
 * Each level-specific method compares the minimum's numeric level with its own and calls the
 * matching android.util.Log method. log() only dispatches to those methods, so each level's
 * filtering lives in its own method.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Writes to Android's log, dropping any call whose level is below the minimum set at construction
 * and prefixing each message with the group and unit ids.
 */
public final class AndroidLogger implements AdLogger {

    @NonNull
    private final LogLevel minimumLevel;
    @Nullable
    private final String groupId;
    @Nullable
    private final String unitId;

    /**
     * The minimum is DEBUG when DebugFlags reports debug mode, otherwise WARN.
     */
    public AndroidLogger(@Nullable String groupId, @Nullable String unitId) {
        this(DebugFlags.isDebugMode() ? LogLevel.DEBUG : LogLevel.WARN, groupId, unitId);
    }

    public AndroidLogger(@NonNull LogLevel minimumLevel, @Nullable String groupId, @Nullable String unitId) {
        this.minimumLevel = minimumLevel;
        this.groupId = groupId;
        this.unitId = unitId;
    }

    /**
     * Locale.ROOT keeps the output the same whatever the device locale; a null id prints as
     * "null", e.g. "[G: g1, U: null] loaded".
     */
    private String formatMessage(@NonNull String message) {
        return String.format(Locale.ROOT, "[G: %s, U: %s] %s", this.groupId, this.unitId, message);
    }

    @Override
    public void log(@NonNull LogLevel logLevel, @NonNull String tag, @NonNull String message) {
        // ERROR goes to fatal(), not error(), because error() takes a Throwable; any level not
        // listed here throws IllegalArgumentException.
        switch (logLevel) {
            case VERBOSE:
                verbose(tag, message);
                break;
            case DEBUG:
                debug(tag, message);
                break;
            case INFO:
                info(tag, message);
                break;
            case WARN:
                warn(tag, message);
                break;
            case ERROR:
                fatal(tag, message);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void fatal(@NonNull String tag, @NonNull String message) {
        // A call is written only when the minimum's level number is no greater than this method's;
        // e.g. with minimum WARN, fatal writes if WARN.level <= ERROR.level.
        if (minimumLevel.level <= LogLevel.ERROR.level) {
            Log.e(tag, formatMessage(message));
        }
    }

    @Override
    public void error(@NonNull String tag, @NonNull Throwable exception) {
        // Gated and written at WARN, not ERROR; the trace sits between two marker lines, and only
        // the opening marker carries the group and unit prefix.
        if (minimumLevel.level <= LogLevel.WARN.level) {
            Log.w(tag, formatMessage("BEGIN STACKTRACE:"));
            Log.w(tag, exception);
            Log.w(tag, "END STACKTRACE.");
        }
    }

    @Override
    public void warn(@NonNull String tag, @NonNull String message) {
        if (minimumLevel.level <= LogLevel.WARN.level) {
            Log.w(tag, formatMessage(message));
        }
    }

    @Override
    public void info(@NonNull String tag, @NonNull String message) {
        if (minimumLevel.level <= LogLevel.INFO.level) {
            Log.i(tag, formatMessage(message));
        }
    }

    @Override
    public void debug(@NonNull String tag, @NonNull String message) {
        if (minimumLevel.level <= LogLevel.DEBUG.level) {
            Log.d(tag, formatMessage(message));
        }
    }

    @Override
    public void verbose(@NonNull String tag, @NonNull String message) {
        if (minimumLevel.level <= LogLevel.VERBOSE.level) {
            Log.v(tag, formatMessage(message));
        }
    }
}
