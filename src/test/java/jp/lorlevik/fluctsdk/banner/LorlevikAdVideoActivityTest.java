/*
 * Plays a VAST ad in the video activity under Robolectric, with a local AdServer recording every
 * request the SDK sends. The VAST document reaches the activity through the intent built by
 * newIntent. The main looper is advanced in steps, and after each step the tracker requests
 * received since the previous step are checked. The field seen carries the count of
 * already-checked trackers from one playFor call to the next, so the calls must follow playback
 * order. The second test gives content that cannot play and expects the activity to finish at once
 * and the VAST error URL to be requested.
 */
package jp.lorlevik.fluctsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;
import jp.lorlevik.fluctsdk.shared.VideoView;
import localserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LorlevikAdVideoActivityTest {
    private static final String VIDEO = "https://cdn.sdk-assets.example/v.mp4";
    /**
     * tracked() drops the four characters of "/bv/" from each request path, so every tracker below
     * is known by the short name that follows TRACKER, such as "q1".
     */
    private static final String TRACKER = "https://collector.example/bv/";
    /**
     * The document is written with single quotes and then switched to double quotes. It gives a
     * 2-second linear ad, so the quartiles fall at 500, 1000 and 1500 ms, the progress tracker at
     * 1 s and complete at 2000 ms.
     */
    private static final String VAST = ("<VAST version='3.0'><Ad><InLine><Impression>" + TRACKER + "imp</Impression>"
            + "<Error>" + TRACKER + "err?c=[ERRORCODE]</Error><Creatives><Creative><Linear>"
            + "<Duration>00:00:02</Duration><TrackingEvents>"
            + "<Tracking event='creativeView'>" + TRACKER + "view</Tracking>"
            + "<Tracking event='start'>" + TRACKER + "start</Tracking>"
            + "<Tracking event='firstQuartile'>" + TRACKER + "q1</Tracking>"
            + "<Tracking event='midpoint'>" + TRACKER + "q2</Tracking>"
            + "<Tracking event='progress' offset='00:00:01'>" + TRACKER + "1s</Tracking>"
            + "<Tracking event='thirdQuartile'>" + TRACKER + "q3</Tracking>"
            + "<Tracking event='complete'>" + TRACKER + "complete</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile delivery='progressive' type='video/mp4'>"
            + VIDEO + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>").replace('\'', '"');

    private AdServer server;
    /**
     * Count of tracker requests already matched by earlier playFor calls; it grows by the number
     * of trackers each call names.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The trackers of this VAST that the server got, in the order they came. */
    private List<String> tracked() {
        // Requests to other paths, such as the media file, are left out, and the order of the
        // server's request list is kept.
        return server.requests().stream().filter(request -> request.path.startsWith("/bv/"))
                .map(request -> request.path.substring(4)).toList();
    }

    /** Plays on for the given time; then the trackers sent meanwhile, in any order among themselves, have come. */
    private void playFor(Duration duration, String... trackers) throws InterruptedException {
        // Advances the fake clock, running every main-looper task due in that time, so the
        // player's progress callbacks fire before the trackers are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        int from = seen;
        seen += trackers.length;
        // Tracker requests go out over HTTP and may arrive after the looper returns, so this waits
        // until the total reaches the new count.
        AdRequestTest.await(() -> tracked().size() >= seen);
        // The trackers are compared as a set because those fired in one step can reach the server
        // in any order. An extra, unexpected tracker would shift every later window and fail a
        // later step.
        assertEquals(Set.of(trackers), new HashSet<>(tracked().subList(from, seen)));
    }

    private Activity start(String content) {
        // setup() takes the activity through create, start and resume, so playback can begin
        // before the first playFor.
        return Robolectric.buildActivity(LorlevikAdVideoActivity.class,
                LorlevikAdVideoActivity.newIntent(RuntimeEnvironment.getApplication(), content)).setup().get();
    }

    @Test
    public void playsTheVastVideoSendsItsTrackersAndClosesWhenItEnds() throws Exception {
        // The player reports a 2000 ms duration with no preparation delay, which matches the VAST
        // Duration so that the quartiles line up with the steps below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity activity = start(VAST);
        // Clock trace: 0 ms sends imp, view and start; 600 ms passes the 500 ms first quartile;
        // 1100 ms passes midpoint and the 1 s progress; 1600 ms passes 1500 ms; 2100 ms passes the
        // end.
        playFor(Duration.ZERO, "imp", "view", "start");
        playFor(Duration.ofMillis(600), "q1");
        playFor(Duration.ofMillis(500), "q2", "1s");

        // The activity's content holds one layout, and the check expects the VideoView to be that
        // layout's first child while playback is still running.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(VideoView.class, root.getChildAt(0).getClass());
        assertFalse(activity.isFinishing());

        playFor(Duration.ofMillis(500), "q3");
        playFor(Duration.ofMillis(500), "complete");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenTheContentIsNoVastOrHasNoVideoAndSendsItsErrorUrl() throws Exception {
        // The first content has no VAST, so it has no error URL and adds no tracker request. The
        // server should receive only the second one's error.
        assertTrue(start("not a vast document").isFinishing());
        assertTrue(start(VAST.replaceAll("<MediaFiles>.*</MediaFiles>", "")).isFinishing());
        // An exact list is checked, so the content without media must send no impression or
        // playback tracker, only the error URL.
        AdRequestTest.await(() -> tracked().equals(List.of("err")));
        // The [ERRORCODE] macro in the Error URL is expected to be filled with this code for VAST
        // that has no media file.
        assertEquals("405", server.requests("/bv/err").get(0).param("c"));
    }
}
