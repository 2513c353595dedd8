package jp.lorlevik.fluctsdk.shared.fullscreenads;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

/**
 * One ad network's fullscreen video ad: it loads an ad for the given parameters and shows it over
 * an Activity, and reports each step to its listener on the main thread.
 */
public abstract class FullscreenVideoCustomEvent {
    @Nullable
    protected final LorlevikAdRequestTargeting mTargeting;
    protected final Boolean mTestMode;
    /**
     * Null until a subclass sets it.
     */
    @Nullable
    protected AdnetworkStatus mAdnetworkStatus;

    protected FullscreenVideoCustomEvent(Boolean testMode, @Nullable LorlevikAdRequestTargeting targeting) {
        this.mTestMode = testMode;
        this.mTargeting = targeting;
    }

    public abstract String getName();

    public abstract String getSdkVersion();

    /**
     * Each network reads its own entries from info. The result comes later, through the listener.
     */
    public abstract void load(Map<String, String> info, Activity activity);

    public abstract AdnetworkStatus loadStatus();

    public abstract void show(Activity activity);

    public interface Listener {
        void onLoaded(FullscreenVideoCustomEvent customEvent);

        /**
         * errorMessage may be null when the network gives none.
         */
        void onFailedToLoad(FullscreenVideoCustomEvent customEvent, LorlevikErrorCode errorCode, @Nullable String errorMessage);

        void onOpened(FullscreenVideoCustomEvent customEvent);

        void onStarted(FullscreenVideoCustomEvent customEvent);

        void onClosed(FullscreenVideoCustomEvent customEvent);

        /**
         * Reports a failure after show, not during load.
         */
        void onFailedToPlay(FullscreenVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String errorDetails);

        void onClicked(FullscreenVideoCustomEvent customEvent);
    }
}
