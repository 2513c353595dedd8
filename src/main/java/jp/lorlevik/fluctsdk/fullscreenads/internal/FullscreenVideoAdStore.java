package jp.lorlevik.fluctsdk.fullscreenads.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.PKV;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

/**
 * The loaded fullscreen video ads, one per ad unit (group id and unit id), from the custom event
 * that loaded them to the player that shows them.
 */
public class FullscreenVideoAdStore {
    /**
     * Created lazily under the class lock in getInstance; one store per process.
     */
    private static FullscreenVideoAdStore instance;

    private final Map<String, Ad> ads = new HashMap<>();

    @NonNull
    public static synchronized FullscreenVideoAdStore getInstance() {
        if (instance == null) {
            instance = new FullscreenVideoAdStore();
        }
        return instance;
    }

    /**
     * Replaces the unit's earlier ad. The player needs only the ad, its video file and the media
     * file chosen; the rest of the load's context is not kept.
     *
     * @param videoPath the downloaded video file
     */
    public void put(@NonNull String groupId, @NonNull String unitId, @NonNull VastAd vastAd, @NonNull String videoPath,
                    @Nullable LorlevikAdRequestTargeting targeting, @Nullable AdvertisingInfo advertisingInfo,
                    @NonNull VastMediaFile mediaFile, @NonNull PKV pkv) {
        // The key joins group and unit ids with "/"; the event bus builds its key the same way.
        ads.put(groupId + "/" + unitId, new Ad(vastAd, videoPath, mediaFile));
    }

    @Nullable
    Ad get(@NonNull String groupId, @NonNull String unitId) {
        // Reading leaves the ad in place; it stays until the unit's next put replaces it.
        return ads.get(groupId + "/" + unitId);
    }

    /**
     * Only what the player needs to show the ad.
     */
    static class Ad {
        @NonNull
        final VastAd vastAd;
        @NonNull
        final String videoPath;
        @NonNull
        final VastMediaFile mediaFile;

        Ad(@NonNull VastAd vastAd, @NonNull String videoPath, @NonNull VastMediaFile mediaFile) {
            this.vastAd = vastAd;
            this.videoPath = videoPath;
            this.mediaFile = mediaFile;
        }
    }
}
