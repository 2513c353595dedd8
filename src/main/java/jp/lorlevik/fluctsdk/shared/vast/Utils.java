package jp.lorlevik.fluctsdk.shared.vast;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Value conversions for the VAST parse classes.
 */
public class Utils<T> {

    /**
     * The number, or null for a missing or unreadable value.
     */
    @Nullable
    public static Float tryParseFloat(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is dropped first, so " 12 " reads as 12.0.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int timeToMilliseconds(@Nullable String time, int defaultValue) {
        return timeToMilliseconds(time, null, defaultValue);
    }

    /**
     * Reads "HH:MM:SS" or "HH:MM:SS.mmm", or "n%" of durationMillis; anything else (an empty
     * string, a percentage without a duration) gives defaultValue.
     */
    public static int timeToMilliseconds(@Nullable String time, @Nullable Integer durationMillis, int defaultValue) {
        if (time == null) {
            return defaultValue;
        }
        time = time.trim();
        try {
            if (time.endsWith("%")) {
                if (durationMillis == null) {
                    return defaultValue;
                }
                // For example "25%" of 20000 ms gives 5000; a fractional percent such as "12.5%"
                // is allowed.
                double percent = Double.parseDouble(time.substring(0, time.length() - 1));
                return (int) Math.round(durationMillis * percent / 100);
            }
            String[] parts = time.split(":");
            // "MM:SS" without hours, an empty string and "12" all fall back to defaultValue.
            if (parts.length != 3) {
                return defaultValue;
            }
            // Hours and minutes must be whole numbers; only seconds may carry a fraction. For
            // example "01:02:03.5" gives 3723.5 seconds, so 3723500 ms.
            double seconds = (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                    + Double.parseDouble(parts[2]);
            return (int) Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The files to download and play: neither streamed nor VPAID.
     */
    public static List<VastMediaFile> extractMediaFiles(NodeList nodes) {
        List<VastMediaFile> files = new ArrayList<>();
        for (VastMediaFile file : toMediaFiles(nodes)) {
            // Both attributes are compared ignoring case; a missing attribute reads as empty and
            // passes.
            if (!"streaming".equalsIgnoreCase(file.delivery) && !"VPAID".equalsIgnoreCase(file.apiFramework)) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The files of that delivery whose type ends with typeSuffix (case ignored).
     */
    public static List<VastMediaFile> extractMediaFiles(NodeList nodes, String delivery, String typeSuffix) {
        List<VastMediaFile> files = new ArrayList<>();
        for (VastMediaFile file : toMediaFiles(nodes)) {
            // A file without a type attribute has an empty type, which only an empty suffix
            // matches.
            if (delivery.equalsIgnoreCase(file.delivery)
                    && file.type.toLowerCase(Locale.ROOT).endsWith(typeSuffix.toLowerCase(Locale.ROOT))) {
                files.add(file);
            }
        }
        return files;
    }

    public static List<VastMediaFile> extractVPAIDFiles(NodeList nodes) {
        List<VastMediaFile> files = new ArrayList<>();
        for (VastMediaFile file : toMediaFiles(nodes)) {
            if ("VPAID".equalsIgnoreCase(file.apiFramework)) {
                files.add(file);
            }
        }
        return files;
    }

    private static List<VastMediaFile> toMediaFiles(NodeList nodes) {
        List<VastMediaFile> files = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Every item is cast to Element, and document order is kept.
            files.add(new VastMediaFile((Element) nodes.item(i)));
        }
        return files;
    }

    /**
     * The current time for the [TIMESTAMP] macro, ISO 8601 with milliseconds and zone offset.
     */
    public static String getTimestamp() {
        // A new formatter per call, as SimpleDateFormat is not safe to share between threads; Z
        // writes the offset as +hhmm, without a colon.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    /**
     * A new list of first's items (none when first is null) followed by second's.
     */
    public List<T> mergeLists(@Nullable List<T> first, List<T> second) {
        // first is copied, never changed; second must not be null.
        List<T> merged = first == null ? new ArrayList<T>() : new ArrayList<>(first);
        merged.addAll(second);
        return merged;
    }
}
