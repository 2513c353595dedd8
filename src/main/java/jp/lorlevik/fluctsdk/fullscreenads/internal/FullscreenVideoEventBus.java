package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The event bus from the fullscreen video player to the custom event that showed it, keyed by
 * group id and unit id: one subscriber per ad unit, the latest.
 */
public class FullscreenVideoEventBus {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static FullscreenVideoEventBus instance;

    private final Map<String, Subscriber> subscribers = new HashMap<>();

    @NonNull
    public static synchronized FullscreenVideoEventBus getInstance() {
        if (instance == null) {
            instance = new FullscreenVideoEventBus();
        }
        return instance;
    }

    public void subscribe(@NonNull String groupId, @NonNull String unitId, @NonNull Subscriber subscriber) {
        // Replaces the unit's earlier subscriber; the only way a subscriber leaves is by being
        // replaced.
        subscribers.put(groupId + "/" + unitId, subscriber);
    }

    /**
     * Posts to whichever subscriber the unit has when each event happens; none hears it if there is
     * none.
     */
    @NonNull
    Subscriber publisher(@NonNull String groupId, @NonNull String unitId) {
        // Same key format as FullscreenVideoAdStore, so a player finds both by the same ids.
        final String key = groupId + "/" + unitId;
        // Each call looks the subscriber up again, so one that subscribes after this publisher was
        // made still hears later events.
        return new Subscriber() {
            @Override
            public void onStarted() {
                Subscriber subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onStarted();
                }
            }

            @Override
            public void onOpened() {
                Subscriber subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onOpened();
                }
            }

            @Override
            public void onClicked() {
                Subscriber subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onClicked();
                }
            }

            @Override
            public void onClosed(@NonNull Activity activity) {
                Subscriber subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onClosed(activity);
                }
            }

            @Override
            public void onShouldReward() {
                Subscriber subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onShouldReward();
                }
            }

            @Override
            public void onFailedToPlay(@Nullable String reason) {
                Subscriber subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onFailedToPlay(reason);
                }
            }
        };
    }

    /**
     * What the player tells about the ad it shows, on the main thread.
     */
    public interface Subscriber {
        void onStarted();

        void onOpened();

        void onClicked();

        void onClosed(@NonNull Activity activity);

        /**
         * Told separately from onClosed; the player decides when the reward is earned.
         */
        void onShouldReward();

        /**
         * The reason may be null when none is known.
         */
        void onFailedToPlay(@Nullable String reason);
    }
}
