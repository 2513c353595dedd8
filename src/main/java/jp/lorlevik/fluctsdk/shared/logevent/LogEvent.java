package jp.lorlevik.fluctsdk.shared.logevent;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One built log event: the endpoint it is uploaded to and its fields as JSON. The device and app
 * fields of the data provider are added by {@link #loadProvider()}, off the main thread.
 */
public class LogEvent {
    private final String endpoint;
    private final String eventName;
    private final JSONObject params;
    @Nullable
    private final LogEventDataProvider dataProvider;

    LogEvent(String endpoint, String eventName, JSONObject params, @Nullable LogEventDataProvider dataProvider) {
        this.endpoint = endpoint;
        this.eventName = eventName;
        this.params = params;
        this.dataProvider = dataProvider;
    }

    /**
     * Writes into the same params object that getJsonString reads. A provider key replaces any key
     * already set with the same name.
     */
    @WorkerThread
    public void loadProvider() {
        // Without a provider the event is sent with only the fields the builder set.
        if (dataProvider == null) {
            return;
        }
        JSONObject values = dataProvider.load();
        try {
            // If one key throws, the copy stops there. Keys copied before it stay.
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, values.get(key));
            }
        } catch (JSONException ignored) {
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Includes the provider's fields only once loadProvider has run.
     */
    public String getJsonString() {
        return params.toString();
    }

    public String logMessage() {
        return eventName + ": " + getJsonString();
    }

    @Override
    public String toString() {
        // Gives only the event name. logMessage gives the JSON as well.
        return eventName;
    }

    /**
     * The value, not the constant name, is sent as the ad format.
     */
    public enum AdFormat {
        NATIVE_CUSTOM_RENDERING("native_custom_rendering"),
        REWARDED_VIDEO("rewarded_video");

        final String value;

        AdFormat(String value) {
            this.value = value;
        }
    }
}
