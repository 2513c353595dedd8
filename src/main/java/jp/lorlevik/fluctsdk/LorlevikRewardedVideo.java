package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.rewardedvideo.RewardedVideoController;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * The rewarded video of one ad unit (group id and unit id): one instance per unit for the process.
 * It loads an ad through the unit's delivery config and its waterfall of ad networks, and shows it
 * over the Activity last given to getInstance. Only one settings value is accepted per process.
 */
public class LorlevikRewardedVideo {
    /**
     * Entries are only added, never removed, so each unit's controller lasts for the process.
     * Guarded by the class lock of getInstance.
     */
    private static final Map<String, LorlevikRewardedVideo> instances = new HashMap<>();

    private final RewardedVideoController controller;

    private LorlevikRewardedVideo(RewardedVideoController controller) {
        this.controller = controller;
    }

    /**
     * @throws IllegalArgumentException when settings differ from the ones given first
     */
    public static synchronized LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity,
                                                              LorlevikRewardedVideoSettings settings) {
        // Registered before the lookup, so settings that differ throw even for a unit that already
        // exists.
        RewardedVideoController.registerSettings(settings);
        // For example, group "1000" and unit "2000" give the key "1000/2000".
        String key = groupId + "/" + unitId;
        LorlevikRewardedVideo rewardedVideo = instances.get(key);
        if (rewardedVideo == null) {
            // The application context is used, so the shared provider and recorder hold no
            // activity.
            Context context = activity.getApplicationContext();
            rewardedVideo = new LorlevikRewardedVideo(new RewardedVideoController(groupId, unitId, settings,
                    LogEventDataProvider.getInstance(context), LogEventRecorder.getInstance(context)));
            instances.put(key, rewardedVideo);
        }
        // Runs for new and existing instances alike, so the latest activity given is the one the
        // ad shows over.
        rewardedVideo.controller.setActivity(activity);
        return rewardedVideo;
    }

    public void setListener(@Nullable Listener listener) {
        controller.setListener(listener);
    }

    /**
     * Ignored while an ad is loading, loaded or playing.
     */
    public void loadAd(@Nullable LorlevikAdRequestTargeting targeting) {
        controller.load(targeting);
    }

    public boolean isAdLoaded() {
        return controller.isReady();
    }

    public void show() {
        controller.play();
    }

    /**
     * The events of the unit, on the main thread.
     */
    public interface Listener extends RewardedVideoController.RewardedVideoListener {
    }
}
