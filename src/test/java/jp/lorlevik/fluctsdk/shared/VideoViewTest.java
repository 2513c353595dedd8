/*
 * Drives VideoView through Robolectric's ShadowMediaPlayer with an ad parsed from a small inline
 * VAST document. Each listener callback is logged as a string, and the tests compare that log with
 * the expected order. Playback time passes by idling the main looper in 100 ms steps, which lets
 * timed callbacks fire. The tests cover a full four-second play and failures during prepare and
 * during playback.
 */
package jp.lorlevik.fluctsdk.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * A four-second linear creative with one progress tracker at one second, an error URL holding
     * the [ERRORCODE] macro, and a single progressive MP4 file.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine>"
            + "<Error>https://collector.example/err?c=[ERRORCODE]</Error>"
            + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>"
            + "<Tracking event=\"progress\" offset=\"00:00:01\">https://collector.example/p1</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\">https://cdn.sdk-assets.example/v.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    /**
     * The callback log the tests compare against; current-time updates are not logged.
     */
    private final List<String> events = new ArrayList<>();

    private final VideoView.Listener listener = new VideoView.Listener() {
        public void videoViewBecameReady(int duration) { events.add("ready " + duration); }
        public void videoViewStarted() { events.add("started"); }
        public void videoViewReachedFirstQuartile() { events.add("firstQuartile"); }
        public void videoViewReachedMidpoint() { events.add("midpoint"); }
        public void videoViewReachedThirdQuartile() { events.add("thirdQuartile"); }
        public void videoViewReachedComplete() { events.add("complete"); }
        public void videoViewReachedProgressOffset(List<String> urls) { events.add("progress " + urls); }
        public void videoViewBecameSkippable() { events.add("skippable"); }
        // Left out of the log because how many times it is called depends on how many looper ticks
        // pass.
        public void videoViewUpdatedCurrentTime(int milliSeconds) { }
        public void videoViewEnded() { events.add("ended"); }
        public void videoViewErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> fallbackUrls) {
            events.add("error " + errorContainer.errorCode.value + " " + fallbackUrls);
        }
        public void videoViewFailedReady(Exception cause) { events.add("failedReady " + cause.getMessage()); }
        public void onVideoViewDestroyed(int currentTime) { events.add("destroyed " + currentTime); }
    };

    /**
     * The one-element array lets the anonymous listener hand the parsed ad out; the next lines
     * rely on parseVast calling the listener before it returns, since they read ad[0] at once.
     */
    private VideoView videoView(String path) {
        final VastAd[] ad = new VastAd[1];
        VastParser parser = new VastParser();
        parser.setListener(new VastParser.Listener() {
            public void vastParserParsedSuccessfully(VastAd vastAd) { ad[0] = vastAd; }
            public void vastParserFailedToParse(VastAd vastAd, ErrorContainer errorContainer) { }
        });
        parser.parseVast(VAST);
        VideoView view = new VideoView(RuntimeEnvironment.getApplication());
        view.setResource(new VideoView.VideoResources(ad[0], path, ad[0].getMediaFile()));
        view.setListener(listener);
        return view;
    }

    /**
     * Idles the main looper in 100 ms steps until the duration is covered, for example 50 steps
     * for five seconds.
     */
    private static void play(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void playsLocalFileAndReportsMilestonesInOrder() throws IOException {
        String path = File.createTempFile("video", ".mp4").getPath();
        // MediaInfo(4000, 0) gives a 4000 ms file with no preparation delay, which is where "ready
        // 4000" comes from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        VideoView view = videoView(path);

        view.init();
        view.play();
        // Five seconds runs past the four-second end, so complete and ended fire; the one-second
        // progress tracker is logged after firstQuartile, which falls at the same 1000 ms.
        play(Duration.ofSeconds(5));

        assertEquals(List.of("ready 4000", "started", "firstQuartile", "progress [https://collector.example/p1]",
                "midpoint", "thirdQuartile", "complete", "ended"), events);
    }

    @Test
    public void fileThatFailsToPrepareOrToPlayReportsItsError() throws IOException {
        String broken = File.createTempFile("broken", ".mp4").getPath();
        // Setting this data source throws, so init reports failedReady with the exception's
        // message and never reports ready.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        videoView(broken).init();
        assertEquals(List.of("failedReady unreadable"), events);

        events.clear();
        String failing = File.createTempFile("failing", ".mp4").getPath();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
        // Schedules a MEDIA_ERROR_UNKNOWN 500 ms into playback.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(failing), info);
        VideoView view = videoView(failing);
        view.init();
        view.play();
        // The error at 500 ms arrives before the first quartile at 1000 ms; it is reported as code
        // 405, and the VAST error URL is passed through with its macro unexpanded.
        play(Duration.ofSeconds(1));
        assertEquals(List.of("ready 4000", "started", "error 405 [https://collector.example/err?c=[ERRORCODE]]"), events);
    }
}
