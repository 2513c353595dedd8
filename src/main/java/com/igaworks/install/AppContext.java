package com.igaworks.install;

import android.content.Context;

/** The application context that the SDK's install parts store their values under. */
class AppContext {
    private static Context context;

    static void setContext(Context ctx) {
        // Only the application context is kept, so no activity is held statically.
        context = ctx.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
