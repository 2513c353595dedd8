package com.igaworks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.igaworks.install.BackgroundExecutor;
import com.igaworks.install.FirstRun;
import com.igaworks.install.StatePair;

/**
 * The igaworks activity-lifecycle hook: a session starts on resume and ends on pause. A
 * session start reads the install referrer in the background until one is stored.
 */
public class IGActivityLifeCycleHandler {
    public static void onResume(Activity activity) {
        // All of the session-start work below runs only when update() returns true.
        if (new StatePair(1, 0).update()) {
            Log.d("IGAW_QA", "SessionTrackingIntegration: session start, " + activity.getLocalClassName());
            // The background task captures only the application context, so it holds no reference
            // to the activity.
            final Context context = activity.getApplicationContext();
            if (!context.getSharedPreferences("igaworks_InstallReferrerClient", Context.MODE_PRIVATE).contains("install_referrer")) {
                // The referrer wait runs on the shared background pool so the main thread never
                // waits on it.
                BackgroundExecutor.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // FirstRun's own callback timeout.
                        new FirstRun().waitForReferrer(context, 5 * 1000);
                    }
                });
            }
        }
    }

    public static void onPause() {
        if (new StatePair(0, 1).update()) {
            Log.d("IGAW_QA", "SessionTrackingIntegration: session end");
        }
    }
}
