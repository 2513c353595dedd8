/*
 * Load and show calls for every maio zone go through the single instance returned by getInstance.
 * Adapters add a listener per zone, then call load and later show. Two fields track
 * initialization: the initialized flag and initZones, which holds the zones whose load arrived
 * while init was pending. sdkListener is passed to MaioAds.init, and each of its callbacks fans
 * out through listenersOf. A listener should be added before load, because the failures that load
 * reports go only to listeners that are already registered.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;

/**
 * The one bridge to the maio SDK, which is initialized once per process: it initializes the SDK on
 * the first load and hands the SDK's events, which name their zone, to the listeners added for that
 * zone. A failure of the whole SDK (no zone) goes to the zones whose load waits for the init; any
 * other event about the whole SDK goes to every listener.
 */
class LorlevikRewardedVideoMaioManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static LorlevikRewardedVideoMaioManager instance;

    /**
     * Maps each zone id to its listeners in the order they were added. Nothing in this class
     * removes an entry. A listener added twice under the same zone receives every event twice.
     */
    private final Map<String, List<MaioManagerListener>> listeners = new HashMap<>();
    /**
     * Set to true before MaioAds.init runs, so a second load does not start another init. It is
     * reset to false only by a failure that names no zone.
     */
    private boolean initialized;
    /**
     * While this set is non-empty, an init is pending. Being a LinkedHashSet, it keeps the order
     * of arrival and drops duplicates, so a zone loaded twice during init is told of an init
     * failure only once.
     */
    private final Set<String> initZones = new LinkedHashSet<>();

    /**
     * Only creation is synchronized; every other method reads and writes the maps and the flag
     * without locking.
     */
    static synchronized LorlevikRewardedVideoMaioManager getInstance() {
        if (instance == null) {
            instance = new LorlevikRewardedVideoMaioManager();
        }
        return instance;
    }

    void addListener(String zoneId, MaioManagerListener listener) {
        List<MaioManagerListener> zoneListeners = listeners.get(zoneId);
        if (zoneListeners == null) {
            zoneListeners = new ArrayList<>();
            listeners.put(zoneId, zoneListeners);
        }
        zoneListeners.add(listener);
    }

    String getSdkVersion() {
        return MaioAds.getSdkVersion();
    }

    /**
     * The first load initializes the SDK, which then reports whether the zone can show; later loads
     * report a zone that can already show at once.
     */
    void load(String mediaId, String zoneId, Boolean testMode, Activity activity) {
        // With a null zoneId, listenersOf returns the listeners of every zone, so all of them
        // receive INVALID_ARGUMENT.
        if (mediaId == null || zoneId == null) {
            notifyFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.INVALID_ARGUMENT, zoneId);
            return;
        }
        if (activity == null) {
            notifyFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NO_ACTIVITY, zoneId);
            return;
        }
        // There are three cases. The first load starts init. A load while init is pending is
        // queued for init-failure reporting. Any later load reports canShow at once if it is true;
        // if it is false, nothing is reported here and any report must come from the SDK's
        // onChangedCanShow.
        if (!initialized) {
            initialized = true;
            initZones.add(zoneId);
            // Only the first load reaches this branch, so only its testMode and mediaId take
            // effect.
            MaioAds.setAdTestMode(testMode);
            MaioAds.init(activity, mediaId, sdkListener);
        } else if (!initZones.isEmpty()) {
            initZones.add(zoneId);
        } else if (MaioAds.canShow(zoneId)) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                listener.onChangedCanShow(zoneId, true);
            }
        }
    }

    void show(String zoneId) {
        // Checking first means listeners get NOT_LOADED instead of MaioAds.show being called for a
        // zone that cannot show.
        if (!MaioAds.canShow(zoneId)) {
            notifyFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NOT_LOADED, zoneId);
            return;
        }
        MaioAds.show(zoneId);
    }

    private void notifyFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend reason, String zoneId) {
        for (MaioManagerListener listener : listenersOf(zoneId)) {
            listener.onFailed(reason, zoneId);
        }
    }

    /**
     * A copy, so that a listener may add another while the event is handed on.
     */
    private List<MaioManagerListener> listenersOf(String zoneId) {
        // A null or empty zone id collects the listeners of all zones, so a listener registered
        // under two zones appears twice. An unknown zone gives an empty list.
        List<MaioManagerListener> result = new ArrayList<>();
        if (zoneId == null || zoneId.isEmpty()) {
            for (List<MaioManagerListener> zoneListeners : listeners.values()) {
                result.addAll(zoneListeners);
            }
        } else if (listeners.containsKey(zoneId)) {
            result.addAll(listeners.get(zoneId));
        }
        return result;
    }

    private final MaioAdsListenerInterface sdkListener = new MaioAdsListenerInterface() {
        @Override
        public void onInitialized() {
            // Emptying the set ends the pending state, so later loads take the canShow branch of
            // load.
            initZones.clear();
        }

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                listener.onChangedCanShow(zoneId, newValue);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                listener.onOpenAd(zoneId);
            }
        }

        @Override
        public void onStartedAd(String zoneId) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                listener.onStartedAd(zoneId);
            }
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                // The SDK reports skipped, but listeners take isComplete, so the value is negated:
                // skipped true becomes isComplete false.
                listener.onFinishedAd(playtime, !skipped, duration, zoneId);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                listener.onClosedAd(zoneId);
            }
        }

        @Override
        public void onClickedAd(String zoneId) {
            for (MaioManagerListener listener : listenersOf(zoneId)) {
                listener.onClickedAd(zoneId);
            }
        }

        @Override
        public void onFailed(FailNotificationReason reason, String zoneId) {
            // A failed initialization is tried again on the next load.
            if (zoneId == null || zoneId.isEmpty()) {
                // Resetting the flag and emptying initZones before notifying means a listener that
                // calls load from onFailed starts a fresh init. Iterating a copy keeps such a
                // re-entrant load from modifying the set during the loop.
                initialized = false;
                List<String> zones = new ArrayList<>(initZones);
                initZones.clear();
                for (String zone : zones) {
                    // The reason is mapped by constant name through Enum.valueOf, which throws
                    // IllegalArgumentException unless FailNotificationReasonExtend declares a
                    // constant for every FailNotificationReason name.
                    notifyFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(reason.name()), zone);
                }
                return;
            }
            notifyFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(reason.name()), zoneId);
        }
    };

    interface MaioManagerListener {
        void onChangedCanShow(String zoneId, boolean newValue);

        void onOpenAd(String zoneId);

        void onStartedAd(String zoneId);

        void onFinishedAd(int playTime, boolean isComplete, int duration, String zoneId);

        void onClosedAd(String zoneId);

        void onClickedAd(String zoneId);

        void onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend reason, String zoneId);
    }
}
