package jp.lorlevik.fluctsdk.shared.vast.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

/**
 * Picks the media file to download for this device: one of a container type Android's
 * MediaPlayer plays, whose frame size is nearest to the screen's.
 */
public class VastMediaFileSelector {
    private static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    private final Context context;

    public VastMediaFileSelector(Context context) {
        this.context = context;
    }

    /**
     * The best playable file, or null when none fits.
     */
    @Nullable
    public VastMediaFile select(List<VastMediaFile> files) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // long, as the product of two large ints could pass the int range.
        long screenArea = (long) metrics.widthPixels * metrics.heightPixels;
        VastMediaFile best = null;
        long bestDistance = Long.MAX_VALUE;
        for (VastMediaFile file : files) {
            // The whole type is compared after lowercasing, so a type with parameters such as
            // "video/mp4; codecs=..." is not taken.
            if (!PLAYABLE_TYPES.contains(file.type.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // For example, a 1080x1920 screen (2073600) and a 1280x720 file (921600) are 1152000
            // apart; only area counts, not orientation.
            long distance = Math.abs((long) file.width * file.height - screenArea);
            // Strict less-than keeps the earliest of equally near files.
            if (distance < bestDistance) {
                best = file;
                bestDistance = distance;
            }
        }
        return best;
    }
}
