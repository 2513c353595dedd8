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
public class c {
    private static c instance;

    private final Map<String, a_2> subscribers = new HashMap<>();

    @NonNull
    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public void a(@NonNull String groupId, @NonNull String unitId, @NonNull a_2 subscriber) {
        subscribers.put(groupId + "/" + unitId, subscriber);
    }

    /**
     * Posts to whichever subscriber the unit has when each event happens; none hears it if there is
     * none.
     */
    @NonNull
    a_2 publisher(@NonNull String groupId, @NonNull String unitId) {
        final String key = groupId + "/" + unitId;
        return new a_2() {
            @Override
            public void onStarted() {
                a_2 subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onStarted();
                }
            }

            @Override
            public void onOpened() {
                a_2 subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onOpened();
                }
            }

            @Override
            public void onClicked() {
                a_2 subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onClicked();
                }
            }

            @Override
            public void onClosed(@NonNull Activity activity) {
                a_2 subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onClosed(activity);
                }
            }

            @Override
            public void onShouldReward() {
                a_2 subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onShouldReward();
                }
            }

            @Override
            public void onFailedToPlay(@Nullable String reason) {
                a_2 subscriber = subscribers.get(key);
                if (subscriber != null) {
                    subscriber.onFailedToPlay(reason);
                }
            }
        };
    }

    /**
     * What the player tells about the ad it shows, on the main thread.
     */
    public interface a_2 {
        void onStarted();

        void onOpened();

        void onClicked();

        void onClosed(@NonNull Activity activity);

        void onShouldReward();

        void onFailedToPlay(@Nullable String reason);
    }
}
