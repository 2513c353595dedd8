/*
 * Wraps Firebase Remote Config in static calls that must run in order: initializeFbRC starts an
 * empty defaults map, addFbRCDefalutIntegerEntry fills it, applyFbRCDefaults hands it to Firebase,
 * and startFbRCFetching fetches and activates server values. The map is shared static state and
 * stays null until initializeFbRC runs, so adding an entry before that throws
 * NullPointerException, and calling it again discards earlier entries.
 */
package jp.co.belvatia.bwglib;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

// Firebase RC
public class MyFirebaseRemoteConfig {

    private static Map<String, Object> theDefaults;

    private static void logd(String msg) {
        Log.d("MyFirebaseRemoteConfig", msg);
    }

    public static void initializeFbRC() {
        theDefaults = new HashMap<>();
    }

    public static void addFbRCDefalutIntegerEntry(String key, int defaultValue) {
        theDefaults.put(key, defaultValue);
    }

    public static void applyFbRCDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaults(theDefaults);
    }

    public static void startFbRCFetching() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfig.fetch().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            logd("startFbRCFetching: isSuccessful: true");
                        } else {
                            logd("startFbRCFetching: isSuccessful: false");
                        }
                    }
                });

        logd("startFbRCFetching");
    }

    public static int getFbRCIntegerConfigValue(String key) {
        // The long is narrowed to int by keeping its low 32 bits, so 5000000000 reads as
        // 705032704; until a fetch is activated the value comes from the defaults.
        return (int)FirebaseRemoteConfig.getInstance().getLong(key);
    }
}
