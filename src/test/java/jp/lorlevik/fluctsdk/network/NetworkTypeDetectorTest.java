/*
 * Checks that NetworkTypeDetector maps the active network's transport to a type, using
 * Robolectric's shadow ConnectivityManager. When both Wi-Fi and Ethernet are present, Ethernet
 * wins. A transport without a mapping, such as VPN, gives null, and so does having no active
 * network.
 */
package jp.lorlevik.fluctsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Replaces the active network's capabilities with only the given transports, so each call
     * starts from a clean set, then runs detection.
     */
    private NetworkTypeDetector.NetworkType detectWith(int... transports) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        return new NetworkTypeDetector().detectNetworkType(context);
    }

    @Test
    public void transportsMapToTypesEthernetFirst() {
        assertEquals(NetworkTypeDetector.NetworkType.WIFI, detectWith(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(NetworkTypeDetector.NetworkType.CELLULAR, detectWith(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(NetworkTypeDetector.NetworkType.ETHERNET,
                detectWith(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET));
        // A VPN transport on its own maps to no type.
        assertNull(detectWith(NetworkCapabilities.TRANSPORT_VPN));
    }

    @Test
    public void noActiveNetworkGivesNull() {
        // Both the default network and the network info are cleared, so the detector finds no
        // active network at all.
        shadowOf(manager).setDefaultNetworkActive(false);
        shadowOf(manager).setActiveNetworkInfo(null);

        assertNull(new NetworkTypeDetector().detectNetworkType(context));
    }
}
