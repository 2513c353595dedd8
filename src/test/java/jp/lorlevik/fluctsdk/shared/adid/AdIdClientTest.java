/*
 * Checks the advertising-id loader under Robolectric. A private helper starts one load with the
 * application context, collects the callback's result into a list, polls until it arrives and
 * returns the first entry. One test installs Play services and seeds the id preferences, then
 * expects a Succeed carrying that id and the limit-ad-tracking flag. The other skips the install
 * and expects a Failed that wraps GooglePlayServicesNotAvailableException.
 */
package jp.lorlevik.fluctsdk.shared.adid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;

@RunWith(RobolectricTestRunner.class)
public class AdIdClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The result comes through the callback rather than as a return value, so the helper polls
     * until the list is non-empty and then takes entry 0.
     */
    private AdIdClient.Result load() throws InterruptedException {
        List<AdIdClient.Result> results = new ArrayList<>();
        new AdIdClient().load(context, results::add);
        AdRequestTest.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void loadGivesTheDevicesAdvertisingId() throws Exception {
        AdRequestTest.installPlayServices(context);
        // commit() writes synchronously, so the stored id and flag are in place before load()
        // starts.
        context.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AdvertisingIdClient.KEY_ID, "38400000-8cf0-11bd-b23e-10b96e40000d")
                .putBoolean(AdvertisingIdClient.KEY_LIMIT_AD_TRACKING, true).commit();

        AdIdClient.Succeed result = (AdIdClient.Succeed) load();

        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", result.adId);
        assertTrue(result.isLmt);
    }

    @Test
    public void loadFailsWithoutPlayServices() throws Exception {
        AdIdClient.Result result = load();

        assertTrue(((AdIdClient.Failed) result).exception instanceof GooglePlayServicesNotAvailableException);
    }
}
