/*
 * Supplies the device and app values that are merged into a log event when LogEvent.loadProvider
 * runs on a worker thread. One provider is kept per process and rebuilt when the application
 * context changes. load builds a fresh JSONObject on each call.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.os.Build;

import androidx.annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.logstore.RequestParam;

/**
 * The device and app values that every log event carries.
 */
public class LogEventDataProvider {
    private static LogEventDataProvider instance;
    private final Context context;

    private LogEventDataProvider(Context context) {
        this.context = context;
    }

    public static synchronized LogEventDataProvider getInstance(Context context) {
        // Only the application context is stored, so the shared instance does not keep a caller's
        // Activity referenced.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LogEventDataProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the storage and network state, so it runs off the main thread.
     */
    @WorkerThread
    JSONObject load() {
        // A new object per call means values such as the network type and free storage are read
        // again for each event.
        JSONObject values = new JSONObject();
        try {
            // If a getter returns null, JSONObject.put removes that key instead of storing null,
            // so the event simply lacks it.
            values.put(RequestParam.OS_VERSION.key, Build.VERSION.RELEASE)
                    .put(RequestParam.DEVICE_NAME.key, Build.MODEL)
                    .put(RequestParam.HARDWARE_VERSION.key, Build.PRODUCT)
                    .put(RequestParam.LOCALE.key, Locale.getDefault().toString())
                    .put(RequestParam.DEVICE_DISK_SPACE.key, DeviceInfo.getAvailableStorageString())
                    .put(RequestParam.TIMEZONE.key, TimeZone.getDefault().getID())
                    .put(RequestParam.NETWORK.key, DeviceInfo.getNetworkType(context))
                    .put(RequestParam.MOBILE_NETWORK_CODE.key, DeviceInfo.getMnc(context))
                    .put(RequestParam.MOBILE_COUNTRY_CODE.key, DeviceInfo.getMcc(context))
                    .put(RequestParam.APP_VERSION.key, DeviceInfo.getAppVersion(context))
                    .put(RequestParam.BUNDLE_IDENTIFIER.key, context.getPackageName());
        } catch (JSONException ignored) {
        }
        return values;
    }
}
