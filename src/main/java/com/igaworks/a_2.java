package com.igaworks;

import android.app.Activity;
import android.util.Log;

import com.igaworks.install.StatePair;

/** The igaworks activity-lifecycle hook (IGActivityLifeCycleHandler): a session starts on resume and ends on pause. */
public class a_2 {
    public static void a(Activity activity) {
        if (new StatePair(1, 0).update()) {
            Log.d("IGAW_QA", "SessionTrackingIntegration: session start, " + activity.getLocalClassName());
        }
    }

    public static void b() {
        if (new StatePair(0, 1).update()) {
            Log.d("IGAW_QA", "SessionTrackingIntegration: session end");
        }
    }
}
