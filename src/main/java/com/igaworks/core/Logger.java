package com.igaworks.core;

import android.content.Context;

import com.igaworks.logging.LogUtil;

/** The image loader's name for the SDK's log ({@link LogUtil}). */
public class Logger {

    public static void log(Context context, String tag, String msg, int level) {
        // Not forced, so nothing shows in builds that are not debuggable.
        LogUtil.log(context, tag, msg, level);
    }
}
