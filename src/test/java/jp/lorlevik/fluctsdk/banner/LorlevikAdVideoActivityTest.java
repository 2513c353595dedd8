package jp.lorlevik.fluctsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import jp.lorlevik.fluctsdk.shared.VideoView;

@RunWith(RobolectricTestRunner.class)
public class LorlevikAdVideoActivityTest {
    private static final String VIDEO = "https://cdn.sdk-assets.example/v.mp4";
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
            + "<Duration>00:00:02</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\">"
            + VIDEO + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private Activity start(String content) {
        return Robolectric.buildActivity(LorlevikAdVideoActivity.class,
                LorlevikAdVideoActivity.newIntent(RuntimeEnvironment.getApplication(), content)).setup().get();
    }

    @Test
    public void playsTheVastVideoAndClosesWhenItEnds() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity activity = start(VAST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(VideoView.class, root.getChildAt(0).getClass());
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenTheContentIsNoVast() {
        assertTrue(start("not a vast document").isFinishing());
    }
}
