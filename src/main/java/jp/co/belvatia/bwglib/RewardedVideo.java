/*
 * Drives one rewarded video ad for a Cocos2d-x game through a state the game polls as an int. Each
 * call on rewardedVideoAd runs on the UI thread via runOnUiThread, while the ad SDK reports
 * progress through the listener methods, which move the state: initializing leads to kAdNotLoaded,
 * a load to kAdLoaded or kAdLoadError, opening to kPlayingAd and closing to kAdFinished. A reward
 * from onRewarded is held until the next ShowAd clears it.
 */
package jp.co.belvatia.bwglib;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.cocos2dx.lib.Cocos2dxHelper;

public class RewardedVideo implements RewardedVideoAdListener {

    /**
     * Callers see these as ordinals from GetStateAsInt, kNotInitialized 0 through kAdLoadError 6,
     * so reordering or inserting constants changes the numbers the game reads.
     */
    public enum State {
        kNotInitialized,
        kAdNotLoaded,
        kLoadingAd,
        kAdLoaded,
        kPlayingAd,
        kAdFinished,
        kAdLoadError
    }

    private State state = State.kNotInitialized;

    private RewardedVideoAd rewardedVideoAd;
    private int lastLoadAdErrorCode = 0;

    public boolean Initialize() {

        Log.d("RewardedVideo", "Initializing!");

        // rewardedVideoAd is assigned only inside this runnable, so LoadAd, ShowAd, pause and
        // resume need it to have run first; the method returns true without waiting for it.
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Use an activity context to get the rewarded video instance.
                        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                        rewardedVideoAd.setRewardedVideoAdListener(RewardedVideo.this);

                        Log.d("RewardedVideo", "Initialized!");
                        SetState(State.kAdNotLoaded);
                    }
                }
        );

        return true;
    }

    public void SetStateOnUiThread(final State newState) {
        Cocos2dxHelper.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        RewardedVideo.this.SetState(newState);
                    }
                }
        );
    }

    /**
     * Synchronized so that listener callbacks and GetStateAsInt see each other's writes across
     * threads; the thread id is logged to show which thread changed the state.
     */
    public synchronized void SetState(State newState) {
        Log.d("RewardedVideo", "SetState thread: " + Thread.currentThread().getId());
        state = newState;
    }

    public synchronized int GetStateAsInt() {
        return state.ordinal();
    }

    void SetStateToWait() {
        SetStateOnUiThread(State.kAdNotLoaded);
    }

    /**
     * Returns true as soon as the request is queued; success or failure arrives later through
     * onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
     */
    boolean LoadAd(final String adUnitId) {
        Cocos2dxHelper.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        rewardedVideoAd.loadAd(adUnitId, builder.build());
                        Log.d("RewardedVideo", "req load");
                        Log.d("RewardedVideo", adUnitId);
                    }
                }
        );

        return true;
    }

    boolean ShowAd() {
        // The reward is cleared before the ad is shown, so isRewardItemValid reflects only a
        // reward granted for this showing.
        clearRewardItem();

        Cocos2dxHelper.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd.show();
                        Log.d("RewardedVideo", "ShowAd");
                    }
                }
        );

        return true;
    }

    void pause() {
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd.pause(activity);
                    }
                }
        );
    }

     void resume() {
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd.resume(activity);
                    }
                }
        );
    }

    public synchronized int getLastLoadAdErrorCode() {
        return lastLoadAdErrorCode;
    }

    // reward item

    public class RewardItemTemporary {
        String type;
        int amount;
    }

    private int rewardAmount = 0;
    private String rewardType = "";

    void clearRewardItem() {
        rewardAmount = 0;
        rewardType = "";
    }

    synchronized boolean isRewardItemValid() {
        try {
            // A reward counts only with a non-empty type and a positive amount; after
            // clearRewardItem the empty type and zero amount make this false.
            if (rewardType.isEmpty() == false && rewardAmount > 0) {
                return true;
            }
        } catch (Throwable t) {
            ;
        }

        return false;
    }

    // ========================================================================

    // cocos native calls

    public static native void pauseRewardedVideo();
    public static native void resumeRewardedVideo();

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("RewardedVideo", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("RewardedVideo", "onRewardedVideoAdClosed");
        SetState(State.kAdFinished);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d("RewardedVideo", "onRewardedVideoAdFailedToLoad: " + errorCode);

        synchronized (this) {
            // The error code is stored under the same lock as the state change, so a caller that
            // reads kAdLoadError (6) and then getLastLoadAdErrorCode gets the code stored with it.
            lastLoadAdErrorCode = errorCode;
            SetState(State.kAdLoadError);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("RewardedVideo", "onRewardedVideoAdLoaded");
        SetState(State.kAdLoaded);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("RewardedVideo", "onRewardedVideoAdOpened");
        SetState(State.kPlayingAd);
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d("RewardedVideo", "onRewardedVideoCompleted");
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.d("RewardedVideo", "onRewarded");

        synchronized (this) {
            // Both values are written under the lock, so the synchronized isRewardItemValid sees a
            // new amount together with its new type.
            rewardAmount = reward.getAmount();
            rewardType = reward.getType();
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("RewardedVideo", "onRewardedVideoStarted");
    }
}
