/*
 * Exercises the network helpers against a local AdServer that each test starts and stops. The
 * event tracker fires GET tracking requests with VAST macros substituted and reports each result.
 * The video downloader fetches a file into the CacheService and reports its path or an error. The
 * nested Outcome records what either listener was told, and each test polls with await until that
 * record shows a result before it checks the record and the requests the server saw.
 */
package jp.lorlevik.fluctsdk.shared.network;

import static jp.lorlevik.fluctsdk.adrequest.AdRequestTest.await;
import static jp.lorlevik.fluctsdk.adrequest.AdRequestTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorlevik.fluctsdk.adrequest.AdResponse;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import localserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndDownloadTest {
    private static final String VIDEO_URL = "https://cdn.sdk-assets.example/v/1.mp4";
    private final Context context = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What a listener was told. */
    static class Outcome implements AdEventTracker.OnFinishListener, VideoDownloader.Listener {
        /**
         * onFinish adds to both lists, so for tracker results responses and errors stay aligned by
         * index, with null in whichever slot did not apply; onFailure adds only to errors.
         */
        final List<AdResponse> responses = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        /**
         * Set only by onSuccess; the download tests wait for it to become non-null.
         */
        String path;

        @Override
        public void onFinish(AdResponse adResponse, Exception exception) {
            responses.add(adResponse);
            errors.add(exception);
        }

        @Override
        public void onSuccess(String backingFilePath) {
            path = backingFilePath;
        }

        @Override
        public void onFailure(Exception e) {
            errors.add(e);
        }
    }

    @Test
    public void trackingUrlsAreSentWithMacrosReplaced() throws Exception {
        // An empty 200 reply is enough, because the test checks only the request the tracker made
        // and the response it reported.
        server.answer("/err", 200, "text/plain", "");
        MacroKeyValue macros = new MacroKeyValue();
        macros.put("ERRORCODE", "405");
        macros.put("TIMESTAMP", "2026-01-02T03:04:05.000+0900");
        Outcome outcome = new Outcome();
        AdEventTracker tracker = new AdEventTracker();
        tracker.setOnFinishListener(outcome);

        // ERRORCODE and TIMESTAMP have values and are replaced; OTHER has no entry in the macros,
        // so [OTHER] stays literal, as the later asserts expect.
        tracker.sendTrackingEvents(Arrays.asList(
                "https://ads.example/err?c=[ERRORCODE]&t=[TIMESTAMP]&o=[OTHER]"), macros);

        await(() -> outcome.responses.size() == 1);
        AdServer.Request request = sent(server, "/err", "t=2026-01-02");
        assertEquals("GET", request.method);
        assertEquals("405", request.param("c"));
        assertEquals("2026-01-02T03:04:05.000+0900", request.param("t"));
        assertEquals("[OTHER]", request.param("o"));
        AdResponse response = outcome.responses.get(0);
        assertEquals(200, response.getStatusCode());
        // Traced: in the sent URL the timestamp's ':' becomes %3A and '+' becomes %2B, while
        // request.param above reads it back decoded; the brackets of [OTHER] are left unencoded.
        assertEquals("https://ads.example/err?c=405&t=2026-01-02T03%3A04%3A05.000%2B0900&o=[OTHER]",
                response.getRequest().getUrl().toString());
        assertNull(outcome.errors.get(0));
    }

    @Test
    public void failedTrackingRequestIsReported() throws Exception {
        Outcome outcome = new Outcome();
        AdEventTracker tracker = new AdEventTracker();
        tracker.setOnFinishListener(outcome);
        // No answer is set up for this host; the tracker is expected to report a null response
        // with an UnknownHostException through the listener rather than throw.
        tracker.sendTrackingEvent("https://unknown-host.example/imp");

        await(() -> outcome.responses.size() == 1);
        assertNull(outcome.responses.get(0));
        assertTrue(outcome.errors.get(0) instanceof UnknownHostException);
    }

    @Test
    public void videoIsDownloadedIntoTheCacheAndRemoved() throws Exception {
        // (byte) i wraps every 256 values, so the 20000 bytes repeat a varying pattern; a
        // truncated or shifted copy fails the array compare below.
        byte[] video = new byte[20000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        server.answer("/v/1.mp4", 200, "video/mp4", video);
        CacheService cache = new CacheService(context);
        Outcome outcome = new Outcome();

        new VideoDownloader().execute(VIDEO_URL, cache, outcome);

        await(() -> outcome.path != null);
        File file = new File(outcome.path);
        // Compares against the canonical cache dir, so the reported path must already be in
        // canonical form under it.
        assertTrue(file.getPath().startsWith(context.getCacheDir().getCanonicalPath()));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));

        // A cached video is reported again without a new download.
        Outcome again = new Outcome();
        new VideoDownloader().execute(VIDEO_URL, cache, again);
        await(() -> again.path != null);
        assertEquals(outcome.path, again.path);
        // A single request for the file shows that the second execute was answered from the cache.
        assertEquals(1, server.requests("/v/1.mp4").size());

        cache.remove(VIDEO_URL);
        assertFalse(file.exists());
    }

    @Test
    public void failedDownloadIsReportedAndNothingCached() throws Exception {
        // The 404 must reach onFailure, which is the only thing that adds to errors here, so the
        // wait ends after exactly one entry.
        server.answer("/v/1.mp4", 404, "text/plain", "not found");
        CacheService cache = new CacheService(context);
        Outcome outcome = new Outcome();

        new VideoDownloader().execute(VIDEO_URL, cache, outcome);

        await(() -> outcome.errors.size() == 1);
        assertNull(outcome.path);
        // A failed download leaves no cache entry for the URL.
        assertNull(cache.getPath(VIDEO_URL));
    }
}
