/*
 * Finds the transport of the device's active network as a ConnectionType, whose label is the
 * string that gets sent. On API 23 and later it reads the NetworkCapabilities of the active
 * Network; below that it reads the deprecated NetworkInfo type. Both paths return null when there
 * is no active or connected network, or when its transport is none of the four listed.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class ConnectivityResolver {

    public enum ConnectionType {

        ETHERNET("ETHERNET"),
        WIFI("WIFI"),
        /**
         * The label differs from the constant name: CELLULAR is reported as "MOBILE".
         */
        CELLULAR("MOBILE"),
        BLUETOOTH("BLUETOOTH");

        private final String label;

        ConnectionType(@NonNull String label) {
            this.label = label;
        }

        @NonNull
        public static String toNetworkString(@Nullable ConnectionType connectionType) {
            // null becomes the empty string, so callers always get a non-null value.
            if (connectionType == null) {
                return "";
            }
            return connectionType.label;
        }
    }

    private final ConnectivityManager connectivityManager;

    public ConnectivityResolver(@NonNull Context context) {
        // Fails at construction if the service is missing or of another type, so later methods use
        // the manager without checks.
        Object obj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(obj instanceof ConnectivityManager)) {
            throw new IllegalStateException("Cannot resolve ConnectivityManager.");
        }
        connectivityManager = (ConnectivityManager) obj;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ConnectionType resolveTypeFromCapabilities(@NonNull NetworkCapabilities capabilities) {
        ConnectionType result = null;
        // Checked in a fixed priority: a network reporting both ethernet and Wi-Fi transports
        // resolves to ETHERNET.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            result = ConnectionType.ETHERNET;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            result = ConnectionType.WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            result = ConnectionType.CELLULAR;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            result = ConnectionType.BLUETOOTH;
        }
        return result;
    }

    @Nullable
    public ConnectionType resolveActiveType() {
        ConnectionType result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            // Each lookup may yield null (no active network, or no capabilities for it), and
            // either one gives a null result.
            NetworkCapabilities capabilities = activeNetwork == null ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
            result = capabilities == null ? null : resolveTypeFromCapabilities(capabilities);
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that exists but is not connected counts as having no type.
            result = networkInfo == null || !networkInfo.isConnected() ? null : resolveTypeFromNetworkType(networkInfo.getType());
        }
        return result;
    }

    @Nullable
    public ConnectionType resolveTypeFromNetworkType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return ConnectionType.BLUETOOTH;
            // Any other legacy type constant yields null.
            default:
                return null;
        }
    }
}
