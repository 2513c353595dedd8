/*
 * Builds the MRAID JavaScript by reading the raw mraid resource as UTF-8 text and putting a JSON
 * string in place of its placeholder; the resource is read again on every call.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import jp.lorlevik.fluctsdk.banner.R;

public class MraidScriptLoader {

    @NonNull
    private final Context context;

    public MraidScriptLoader(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public String loadDefaultMraidScript() {
        // Substitutes an empty JSON object.
        return this.loadMraidScript("{}");
    }

    @NonNull
    public String loadMraidScript(@NonNull String jsonString) {
        String mraidJsTemplate;
        try {
            BufferedInputStream is = new BufferedInputStream(context.getResources().openRawResource(R.raw.mraid));
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            try {
                int data;
                // Copies one byte at a time into memory; the stream is closed in finally even when
                // a read fails.
                while ((data = is.read()) != -1) {
                    bs.write(data);
                }
            } finally {
                is.close();
            }
            mraidJsTemplate = bs.toString("UTF-8");
        } catch (Exception e) {
            // Any I/O or decoding failure becomes an unchecked RuntimeException, so callers never
            // see a checked exception.
            throw new RuntimeException(e);
        }
        // Replaces every "%@" occurrence, not just the first.
        return mraidJsTemplate.replace("%@", jsonString);
    }
}
