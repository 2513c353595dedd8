/*
 * Static debug checks: isDebugMode always returns false, and isDebuggable tests FLAG_DEBUGGABLE in
 * the app's ApplicationInfo flags.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

final class DebugFlags {
    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isDebuggable(@NonNull Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ==
            ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
