/*
 * Adapts a shared LorlevikRewardedVideoMaioManager to the rewarded video custom event interface.
 * Unless the session is child-directed, the constructor registers a MaioAdsListenerExtend for its
 * zone id with the singleton manager. load() and show() forward to the manager, and results come
 * back asynchronously through that listener, which updates mAdnetworkStatus and calls the
 * Listener. mIsInitialNotificationForAdapter ensures the listener receives at most one load
 * outcome per instance.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

/**
 * Rewarded video custom event that delegates loading and showing to the shared
 * LorlevikRewardedVideoMaioManager, which is keyed by zone id.
 */
public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {
    /**
     * Returned by getName(); media_id and zone_id are read from the info map and may be null if
     * absent.
     */
    private static final String NAME = "Maio";
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";

    private final String mMediaId;
    private final String mZoneId;
    /**
     * Computed once from the targeting. When true, no manager listener is registered and load()
     * fails at once.
     */
    private final boolean isChildDirectedSession;
    /**
     * True until the first load result arrives, either canShow becoming true or a non-video
     * failure, after which later availability changes are not reported as loads.
     */
    private Boolean mIsInitialNotificationForAdapter;

    public LorlevikRewardedVideoMaio(Map<String, String> info, Activity activity, Boolean useTestMode, Boolean sandboxMode, final LorlevikRewardedVideoCustomEvent.Listener listener, LorlevikAdRequestTargeting targeting) {
        super(info, useTestMode, sandboxMode, listener, targeting);
        mMediaId = info.get(MEDIA_ID);
        mZoneId = info.get(ZONE_ID);
        mIsInitialNotificationForAdapter = true;
        isChildDirectedSession = (mTargeting != null
                && ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs()));
        // Registration is skipped for child-directed sessions because load() never reaches the
        // manager in that case.
        if (!isChildDirectedSession) {
            LorlevikRewardedVideoMaioManager.MaioManagerListener maioManagerListenerExtend = new MaioAdsListenerExtend();
            LorlevikRewardedVideoMaioManager.getInstance().addListener(mZoneId, maioManagerListenerExtend);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoMaioManager.getInstance().getSdkVersion();
    }

    @Override
    public void load(Map<String, String> info, Activity activity) {
        if (isChildDirectedSession) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
            return;
        }
        mAdnetworkStatus = AdnetworkStatus.LOADING;
        // The result arrives later through onChangedCanShow or onFailed on the registered
        // listener.
        LorlevikRewardedVideoMaioManager.getInstance().load(mMediaId, mZoneId, mTestMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // Only the zone id is passed; the activity argument is not used.
        LorlevikRewardedVideoMaioManager.getInstance().show(mZoneId);
    }

    /**
     * Only onChangedCanShow checks the zone id. The other callbacks forward every event they
     * receive to this instance's listener.
     */
    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener {

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            // A false newValue is ignored and leaves the flag set, so a later true still reports
            // the load.
            if (mIsInitialNotificationForAdapter && zoneId.equals(mZoneId)) {
                if (newValue) {
                    mIsInitialNotificationForAdapter = false;
                    mAdnetworkStatus = AdnetworkStatus.LOADED;
                    mListener.onLoaded(LorlevikRewardedVideoMaio.this);
                }
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            mListener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onStartedAd(String zoneId) {
            mListener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playTime, boolean isComplete, int duration, String zoneId) {
            // The reward is granted only for a view played to its end, not for a skipped one.
            if (isComplete) {
                mListener.onShouledReward(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            mListener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClickedAd(String zoneId) {
            mListener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        /**
         * Status always becomes NOT_DISPLAYABLE. VIDEO is reported as a play failure every time,
         * while other reasons become a load failure only on the first notification. For example,
         * AD_STOCK_OUT first gives NO_ADS, NETWORK first gives LOAD_FAILED, and a repeat of either
         * only updates the status.
         */
        @Override
        public void onFailed(FailNotificationReasonExtend maioFailNotificationReasonExtend, String zoneId) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            if (maioFailNotificationReasonExtend == FailNotificationReasonExtend.VIDEO) {
                mListener.onFailedToPlay(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, maioFailNotificationReasonExtend.toString());
            } else if (mIsInitialNotificationForAdapter) {
                mIsInitialNotificationForAdapter = false;
                if (maioFailNotificationReasonExtend == FailNotificationReasonExtend.AD_STOCK_OUT) {
                    mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.NO_ADS, maioFailNotificationReasonExtend.toString());
                } else {
                    mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.LOAD_FAILED, maioFailNotificationReasonExtend.toString());
                }
            }
        }
    }

    /**
     * Failure reasons sent to onFailed. Their enum toString, which is the constant name, is passed
     * to the listener as the additional message.
     */
    enum FailNotificationReasonExtend {
        RESPONSE,
        NETWORK_NOT_READY,
        NETWORK,
        UNKNOWN,
        AD_STOCK_OUT,
        VIDEO,
        INVALID_ARGUMENT,
        NO_ACTIVITY,
        NOT_LOADED
    }
}
