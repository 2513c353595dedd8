package com.igaworks.install;

import android.util.Log;

public class StatePair {
    private static int lastA;
    private static int lastB;
    public int valueA;
    public int valueB;

    public StatePair(int valueA, int valueB) {

        // Each value must be 0 or 1 and not both 1; anything else becomes (0, 0).
        if (valueA > 1 || valueA < 0 || valueB > 1 || valueB < 0 || (valueA == 1 && valueB == 1)) {
            Log.w("IGAW_QA", "SessionTrackingIntegration: Invalid object");
            this.valueA = 0;
            this.valueB = 0;
            return;
        }
        this.valueA = valueA;
        this.valueB = valueB;
    }

    // True if nothing was recorded yet or this pair shares no set value with the last one; then records this pair
    public boolean update() {
        // A (0, 0) last pair always gives true, e.g. (1, 0) after (1, 0) gives 1, so false; (0, 1)
        // after (1, 0) gives 0, so true.
        boolean result = (lastA == 0 && lastB == 0) || dotWithLast(this) == 0;

        // Last values are static, so all instances share one history.
        lastA = this.valueA;
        lastB = this.valueB;

        return result;
    }

    private int dotWithLast(StatePair other)
    {
        return (lastA * other.valueA) + (lastB * other.valueB);
    }

}
