package com.igaworks.install;

import android.util.Log;

public class StatePair {
    private static int lastStart;
    private static int lastEnd;
    public int start;
    public int end;

    public StatePair(int start, int end) {

        // Each value must be 0 or 1 and not both 1; anything else becomes (0, 0).
        if (start > 1 || start < 0 || end > 1 || end < 0 || (start == 1 && end == 1)) {
            Log.w("IGAW_QA", "SessionTrackingIntegration: Invalid object");
            this.start = 0;
            this.end = 0;
            return;
        }
        this.start = start;
        this.end = end;
    }

    // True if nothing was recorded yet or this pair shares no set value with the last one; then records this pair
    public boolean update() {
        // A (0, 0) last pair always gives true, e.g. (1, 0) after (1, 0) gives 1, so false; (0, 1)
        // after (1, 0) gives 0, so true.
        boolean result = (lastStart == 0 && lastEnd == 0) || dotWithLast(this) == 0;

        // Last values are static, so all instances share one history.
        lastStart = this.start;
        lastEnd = this.end;

        return result;
    }

    private int dotWithLast(StatePair other)
    {
        return (lastStart * other.start) + (lastEnd * other.end);
    }

}
