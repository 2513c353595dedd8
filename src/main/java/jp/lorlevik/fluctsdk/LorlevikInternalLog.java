package jp.lorlevik.fluctsdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's own log lines, written to Android's log.
 */
public final class LorlevikInternalLog {
    /** Logcat cuts longer lines. */
    private static final int MAX_LINE = 4000;

    private LorlevikInternalLog() {
    }

    public static void v(String tag, String format, Object... args) {
        // Locale.ROOT keeps numbers formatted the same on every device locale.
        Log.v(tag, String.format(Locale.ROOT, format, args));
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.ROOT, format, args));
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logs a long message (such as a response body) in pieces that logcat keeps whole.
     */
    public static void dLarge(String tag, String message) {
        // For example, a 9000-character message logs as pieces of 4000, 4000 and 1000 characters.
        // An empty message logs nothing.
        for (int start = 0; start < message.length(); start += MAX_LINE) {
            Log.d(tag, message.substring(start, Math.min(message.length(), start + MAX_LINE)));
        }
    }
}
