// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: defaults, a fetch from the backend's values (empty
// unless a test sets them) and their activation. A value is the activated fetched one, else the default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    /** The values that the Remote Config backend holds for the app. */
    public final Map<String, Object> backendValues = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public Task<Void> fetch() {
        fetched.clear();
        fetched.putAll(backendValues);
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        active.clear();
        active.putAll(fetched);
        // Always true here; Firebase returns false when there is no fetched config to activate.
        return true;
    }

    public long getLong(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? 0 : Long.parseLong(value.toString());
    }
}
