/*
 * Checks that reads through MyFirebaseRemoteConfig return the registered defaults until a fetched
 * value is activated on the main looper, and 0 for a key with neither.
 */
package jp.co.belvatia.bwglib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseRemoteConfigTest {
    @Test
    public void defaultsUntilAFetchedValueIsActivated() {
        // backendValues holds what the fetch will return; only stamina_max gets a value, so bonus
        // must keep its default.
        FirebaseRemoteConfig.getInstance().backendValues.put("stamina_max", "40");
        MyFirebaseRemoteConfig.initializeFbRC();
        MyFirebaseRemoteConfig.addFbRCDefalutIntegerEntry("stamina_max", 10);
        // A second default for the same key replaces the first, so stamina_max reads 20 before any
        // fetch.
        MyFirebaseRemoteConfig.addFbRCDefalutIntegerEntry("stamina_max", 20);
        MyFirebaseRemoteConfig.addFbRCDefalutIntegerEntry("bonus", 3);
        MyFirebaseRemoteConfig.applyFbRCDefaults();
        assertEquals(20, MyFirebaseRemoteConfig.getFbRCIntegerConfigValue("stamina_max"));
        assertEquals(0, MyFirebaseRemoteConfig.getFbRCIntegerConfigValue("unknown"));

        // Starting the fetch changes nothing yet: the read right after it still gives the default,
        // 20.
        MyFirebaseRemoteConfig.startFbRCFetching();
        assertEquals(20, MyFirebaseRemoteConfig.getFbRCIntegerConfigValue("stamina_max"));
        // Idling the main looper completes the fetch and activation, and only then does the
        // fetched 40 replace 20.
        shadowOf(getMainLooper()).idle();
        assertEquals(40, MyFirebaseRemoteConfig.getFbRCIntegerConfigValue("stamina_max"));
        assertEquals(3, MyFirebaseRemoteConfig.getFbRCIntegerConfigValue("bonus"));
    }
}
