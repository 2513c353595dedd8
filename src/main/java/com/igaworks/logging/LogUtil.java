package com.igaworks.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log: level 0 and 1 are errors, 2 information, 3 and above debug. Messages show in debuggable builds, or
 * always when forced.
 */
public class LogUtil {

    public static void log(Context context, String tag, String msg, int level) {
        log(context, tag, msg, level, false);
    }

    public static void log(Context context, String tag, String msg, int level, boolean force) {
        // force skips only the debuggable check; the level still maps as below.
        if (!force && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        // For example, levels 0 and 1 map to ERROR, 2 to INFO, and 3 or 7 to DEBUG. Negative
        // levels are errors too.
        Log.println(level <= 1 ? Log.ERROR : level == 2 ? Log.INFO : Log.DEBUG, tag, msg);
    }
}
