/*
 * Small static helpers for URL encoding, for joining strings and for checking whether a view is
 * attached.
 */
package jp.lorlevik.fluctsdk;

import android.text.TextUtils;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class LorlevikUtils {
    private LorlevikUtils() {
    }

    public static String urlEncode(String value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is rethrown as an
            // unchecked one; spaces are encoded as plus signs.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String join(String separator, Iterable<String> values) {
        return TextUtils.join(separator, values);
    }

    /**
     * True when the view is not attached to a window.
     */
    public static boolean isDetached(View view) {
        return !view.isAttachedToWindow();
    }
}
