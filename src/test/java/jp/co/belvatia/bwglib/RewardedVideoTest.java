/*
 * Drives RewardedVideo through its integer states inside a set-up AppActivity. The success test
 * walks initialize, load, show and reward, then resets the state and the reward item. The failure
 * test takes the network away before loading and checks that the error state and error code stay
 * after a show. field() reads private reward fields by reflection.
 */
package jp.co.belvatia.bwglib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        // Each test gets a freshly set-up AppActivity; the failure test also takes its
        // ConnectivityManager from it.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    static Object field(RewardedVideo video, String name) throws Exception {
        // getDeclaredField finds only fields declared on RewardedVideo itself, and setAccessible
        // lets a private one be read.
        Field f = RewardedVideo.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(video);
    }

    @Test
    public void loadsShowsAndRewards() throws Exception {
        RewardedVideo video = new RewardedVideo();
        // The states seen here are 0 before Initialize, 1 after it or after SetStateToWait, 3
        // after the load's posted work, 4 after the first task of a show, 5 after the reward, and
        // 6 after a failed load.
        assertEquals(0, video.GetStateAsInt());
        assertTrue(video.Initialize());
        assertEquals(1, video.GetStateAsInt());
        video.LoadAd("unit");
        shadowOf(getMainLooper()).idle();
        assertEquals(3, video.GetStateAsInt());
        video.ShowAd();
        // runOneTask runs just the first posted task, so the test can see state 4 before the rest
        // of the show moves it to 5.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(4, video.GetStateAsInt());
        shadowOf(getMainLooper()).idle();
        assertEquals(5, video.GetStateAsInt());
        assertEquals(1, field(video, "rewardAmount"));
        assertEquals("reward", field(video, "rewardType"));
        assertTrue(video.isRewardItemValid());
        // These pause and resume calls have no asserts; the test only requires that they run
        // without throwing in the rewarded state.
        video.pause();
        video.resume();
        controller.pause().resume();
        video.SetStateToWait();
        assertEquals(1, video.GetStateAsInt());
        video.clearRewardItem();
        assertFalse(video.isRewardItemValid());
    }

    @Test
    public void failedLoadKeepsItsCode() {
        RewardedVideo video = new RewardedVideo();
        video.Initialize();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which fails the load with state 6
        // and error code 2.
        shadowOf(cm).setActiveNetworkInfo(null);
        video.LoadAd("unit");
        shadowOf(getMainLooper()).idle();
        assertEquals(6, video.GetStateAsInt());
        assertEquals(2, video.getLastLoadAdErrorCode());
        // Showing without a loaded ad gives no reward.
        video.ShowAd();
        // A show with nothing loaded leaves the state at 6 and sets no reward item.
        shadowOf(getMainLooper()).idle();
        assertEquals(6, video.GetStateAsInt());
        assertFalse(video.isRewardItemValid());
    }
}
