/*
 * Checks StatePair's shared history. update() returns true only when the pair differs from the
 * last one recorded, and a pair such as (1, 1) or (2, 0) is zeroed and clears the history.
 */
package com.igaworks.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatePairTest {

    @Test
    public void sessionStatesAlternateAndRepeatsAreDropped() {
        // Reset the shared history: an invalid pair records (0, 0).
        new StatePair(1, 1).update();

        // After the reset, (1, 0) is new and returns true; repeating it returns false. Each
        // alternation returns true again.
        assertTrue(new StatePair(1, 0).update());
        assertFalse(new StatePair(1, 0).update());
        assertTrue(new StatePair(0, 1).update());
        assertFalse(new StatePair(0, 1).update());
        assertTrue(new StatePair(1, 0).update());
    }

    @Test
    public void invalidPairBecomesZeroAndClearsTheHistory() {
        StatePair invalid = new StatePair(2, 0);
        assertEquals(0, invalid.start);
        assertEquals(0, invalid.end);

        new StatePair(1, 0).update();
        // Recording the zeroed pair wipes the last state, so (1, 0) counts as a change even though
        // it was just recorded.
        invalid.update();
        assertTrue(new StatePair(1, 0).update());
    }
}
