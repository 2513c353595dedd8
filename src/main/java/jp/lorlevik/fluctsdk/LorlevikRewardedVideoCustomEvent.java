package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

import java.util.Map;

import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoCustomEvent;

/**
 * A rewarded video ad network's custom event, made by class name from the delivery config (see
 * rewardedvideo.RewardedVideoAdapter): a fullscreen video ad that also tells when the user has
 * earned the reward.
 */
public abstract class LorlevikRewardedVideoCustomEvent extends FullscreenVideoCustomEvent {
    /**
     * Set once here; subclasses report their events through it.
     */
    protected final Listener mListener;

    /**
     * @param info the creative's parameters from the delivery config
     */
    protected LorlevikRewardedVideoCustomEvent(Map<String, String> info, Boolean testMode, Boolean debugMode,
                                               Listener listener, @Nullable LorlevikAdRequestTargeting targeting) {
        super(testMode, targeting);
        this.mListener = listener;
    }

    public interface Listener extends FullscreenVideoCustomEvent.Listener {
        /**
         * Called with the event itself, so one listener can tell which custom event earned the
         * reward.
         */
        void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent);
    }
}
