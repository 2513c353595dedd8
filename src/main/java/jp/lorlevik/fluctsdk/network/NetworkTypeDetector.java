/*
 * Reports the transport of the device's active network as one of four types, or null when there is
 * no active network or its transport is another kind. On API 23 and later it reads the active
 * Network's capabilities. On earlier versions it falls back to the active NetworkInfo and its
 * legacy connection type.
 */
package jp.lorlevik.fluctsdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

public class NetworkTypeDetector {
    /**
     * The network types detected by {@link #detectNetworkType(Context)}.
     */
    public enum NetworkType {
        WIFI, CELLULAR, ETHERNET, BLUETOOTH
    }

    @Nullable
    public NetworkType detectNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetwork needs API 23, which is why the lookup splits here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connMgr.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
                if (capabilities != null) {
                    return getTypeFromCapabilities(capabilities);
                }
            }
        } else {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            // Only a connected network counts on this path; one that is present but still
            // connecting yields null.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return getTypeFromConnectivityType(activeNetwork.getType());
            }
        }

        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    @VisibleForTesting
    protected NetworkType getTypeFromCapabilities(@NonNull NetworkCapabilities capabilities) {
        // The checks run in a fixed order, so a network that reports several transports gets the
        // first match. For example, one with both Wi-Fi and cellular is reported as WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkType.ETHERNET;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.CELLULAR;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return NetworkType.BLUETOOTH;
        } else {
            return null;
        }
    }

    @Nullable
    @VisibleForTesting
    protected NetworkType getTypeFromConnectivityType(int connectivityType) {
        switch (connectivityType) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return NetworkType.BLUETOOTH;
        }
        // Any other legacy type, such as TYPE_VPN, falls through the switch and yields null.
        return null;
    }
}
