/*
 * Checks that CrashStore keeps only the first three crashes saved under distinct keys, that
 * draining empties it, and that it accepts new crashes after a drain.
 */
package com.igaworks.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashStoreTest {

    @Test
    public void keepsAtMostThreeAndDrainClears() {
        Context ctx = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 4; i++) CrashStore.updateCrash(ctx, "k" + i, "crash " + i);

        List<String> crashes = CrashStore.drainCrashes(ctx);
        // Compared as sets, so the test fixes which three survive, the earliest, but not their
        // order.
        assertEquals(Set.of("crash 1", "crash 2", "crash 3"), new HashSet<>(crashes));
        assertTrue(CrashStore.drainCrashes(ctx).isEmpty());

        CrashStore.updateCrash(ctx, "k5", "crash 5");
        assertEquals(List.of("crash 5"), CrashStore.drainCrashes(ctx));
    }
}
