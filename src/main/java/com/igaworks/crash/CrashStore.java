/*
 * Buffers crash strings in a private preferences file under caller-chosen keys, with a counter in
 * a second file capping how many get written. updateCrash bumps the counter and stores one crash;
 * drainCrashes reads every stored value and then wipes both files, so updateCrash accepts writes
 * again only after a drain.
 */
package com.igaworks.crash;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CrashStore {

    public static SharedPreferences getCrashPrefs(Context ctx) {
        return ctx.getSharedPreferences("igaw_crashes", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getCrashEditor(Context ctx) {
        return getCrashPrefs(ctx).edit();
    }

    // A separate preferences file ("numberOfEventSP") counts stored crashes;
    // once three are buffered, further crashes are dropped until the next drain.
    public static void updateCrash(Context ctx, String key, String err) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("numberOfEventSP", Context.MODE_PRIVATE);
            int number = prefs.getInt("eventNo", 0);
            // Counts 0, 1 and 2 pass, so three writes get in; at eventNo 3 the method returns at
            // once. Reusing a key still takes a slot but overwrites the old value.
            if (number > 2) return;

            SharedPreferences.Editor counterEditor = prefs.edit();
            counterEditor.putInt("eventNo", number + 1);
            // The counter is saved before the crash itself, so a failure further down still uses
            // up a slot.
            counterEditor.apply();

            LogUtil.log(ctx, "IGAW_QA", String.format("updateCrash : %s = %s ", key, err), 3);
            SharedPreferences.Editor editor = getCrashEditor(ctx);
            editor.putString(key, err);
            editor.apply();
        } catch (Exception e) {
            LogUtil.log(ctx, "IGAW_QA", "UpdateCrash: " + e.getMessage(), 1, true);
        }
    }

    // Returns every buffered crash, then clears the crash file and resets the counter.
    public static List<String> drainCrashes(Context ctx) {
        try {
            return new ArrayList<>((java.util.Collection) getCrashPrefs(ctx).getAll().values());
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must handle null here, not just an empty list.
            return null;
        } finally {
            // Runs after the list is built and also after a failed read, so stored crashes are
            // cleared even when none could be returned.
            try {
                SharedPreferences.Editor editor = getCrashEditor(ctx);
                editor.clear();
                editor.apply();

                SharedPreferences preferences = ctx.getSharedPreferences("numberOfEventSP", Context.MODE_PRIVATE);
                SharedPreferences.Editor counterEditor = preferences.edit();
                counterEditor.putInt("eventNo", 0);
                counterEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
