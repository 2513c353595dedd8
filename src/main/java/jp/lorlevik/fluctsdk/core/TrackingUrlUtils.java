/*
 * Fills the ${inview_ratio} macro in tracking URLs with a visible ratio and returns the
 * substituted URLs.
 */
package jp.lorlevik.fluctsdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackingUrlUtils {
    /**
     * Formats with one decimal and a dot in every locale, e.g. 0.456 becomes "0.5".
     */
    static List<String> applyInviewRatio(List<String> urls, float inviewRatio) {
        return replaceMacro(urls, "${inview_ratio}", String.format(Locale.ROOT, "%.1f", inviewRatio));
    }

    /**
     * A null replacement returns the same list object unchanged. Otherwise a new list is built in
     * the same order, and every literal (non-regex) occurrence of the macro in each URL is
     * replaced.
     */
    private static List<String> replaceMacro(List<String> urls, String from, String to) {
        if (to == null) {
            return urls;
        }

        List<String> replacedUrls = new ArrayList<>();
        for (String url: urls) {
            replacedUrls.add(url.replace(from, to));
        }

        return replacedUrls;
    }
}
