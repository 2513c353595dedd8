/*
 * Tests the event log path against a local AdServer. LogEventRecorder stores an event and an
 * upload then posts the stored events as a JSON array to the collector. Rows are deleted only
 * after a 200 answer, at most ten of the oldest events go per endpoint in one upload, and the
 * store keeps only the newest 600. The await helper polls a condition, and sent finds a request to
 * a path whose body contains the given text, or returns null.
 */
package jp.lorlevik.fluctsdk.logstore;

import static jp.lorlevik.fluctsdk.adrequest.AdRequestTest.await;
import static jp.lorlevik.fluctsdk.adrequest.AdRequestTest.sent;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.database.DatabaseManager;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder.EndpointType;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder.Event;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import localserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private static final String PATH = "/rv/a";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A separate store over the same kind of database helper, used to count and read the rows the
     * uploads leave behind.
     */
    private final LogEventStore store = new LogEventStore(new DatabaseManager(new LogEventDbHelper(context)));
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which is stopped in tearDown.
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a rewarded-video event with fixed media IDs and NO_ADS; the extra string is sent as
     * "ext", which lets each test pick out its own request.
     */
    private LogEvent event(Event name, String extra) {
        return new FullscreenVideoLogEventBuilder(EndpointType.REWARDED, name)
                .setMediaId(new MediaId("1000", "2000"))
                .setDataProvider(LogEventDataProvider.getInstance(context))
                .setErrorCode(LorlevikErrorCode.NO_ADS)
                .setExtraInfo(extra)
                .build();
    }

    @Test
    public void recordedEventIsStoredThenUploadedAndDeleted() throws Exception {
        server.answer(PATH, 200, "application/json", "");
        LogEventRecorder.getInstance(context).addEvent(event(Event.NO_CONTENT, "x"));

        // The upload runs in the background, so the test waits for the request to arrive before it
        // reads it.
        await(() -> sent(server, PATH, "\"ext\":\"x\"") != null);
        AdServer.Request request = sent(server, PATH, "\"ext\":\"x\"");
        assertEquals("POST", request.method);
        assertEquals("application/json", request.headers.get("Content-type").get(0));
        JSONArray body = new JSONArray(request.bodyText());
        assertEquals(1, body.length());
        JSONObject sent = body.getJSONObject(0);
        // The body uses short keys: "e" for the event name, "G" and "U" for the two media ID
        // parts, "ec" for the error code (NO_ADS goes out as 2) and "adf" for the ad format.
        assertEquals("no_content", sent.getString("e"));
        assertEquals("1000", sent.getString("G"));
        assertEquals("2000", sent.getString("U"));
        assertEquals(2, sent.getInt("ec"));
        assertEquals("rewarded_video", sent.getString("adf"));
        // The provider's values are loaded in the background before the insert.
        assertEquals(context.getPackageName(), sent.getString("bundle"));
        // Deletion follows the 200 answer asynchronously, so this condition is polled as well.
        await(() -> store.count() == 0);
    }

    @Test
    public void batchStaysUntilAnsweredWith200() throws Exception {
        // Any answer but 200, even another 2xx, keeps the batch for the next upload.
        server.answer(PATH, 204, "text/plain", "");
        LogEventRecorder recorder = LogEventRecorder.getInstance(context);
        recorder.addEvent(event(Event.INIT, "first"));
        // The 204 answer keeps "first" in the store.
        await(() -> sent(server, PATH, "\"ext\":\"first\"") != null);

        server.answer(PATH, 200, "text/plain", "");
        recorder.addEvent(event(Event.READY, "second"));
        await(() -> sent(server, PATH, "\"ext\":\"second\"") != null);
        // The next upload carries both events, oldest first, which shows that the unacknowledged
        // batch was sent again.
        JSONArray retried = new JSONArray(sent(server, PATH, "\"ext\":\"second\"").bodyText());
        assertEquals(2, retried.length());
        assertEquals("first", retried.getJSONObject(0).getString("ext"));
        assertEquals("second", retried.getJSONObject(1).getString("ext"));
        await(() -> store.count() == 0);
    }

    @Test
    public void uploadSendsAtMostTenOldestEventsPerEndpoint() throws Exception {
        server.answer(PATH, 200, "text/plain", "");
        for (int i = 0; i < 12; i++) {
            // Inserted directly, so no upload starts until doInBackground below is called.
            store.insert(event(Event.START, String.valueOf(i)));
        }
        int[] finished = {0};
        SendEventsTask task = new SendEventsTask(store, context);
        task.setOnFinishedListener(() -> finished[0]++);
        // Called on the test thread, so the request has been sent and the listener has run by the
        // time it returns.
        task.doInBackground();

        assertEquals(1, finished[0]);
        JSONArray sent = new JSONArray(sent(server, PATH, "\"ext\":\"0\"").bodyText());
        assertEquals(10, sent.length());
        assertEquals("0", sent.getJSONObject(0).getString("ext"));
        // Of the twelve events, "10" and "11" remain for the next upload.
        List<LogEventStore.StoredEvent> left = store.getEvents("https://collector.example/rv/a");
        assertEquals(2, left.size());
        assertEquals("10", new JSONObject(left.get(0).json).getString("ext"));
    }

    @Test
    public void storeKeepsTheNewest600() throws Exception {
        // The 601st insert goes over the cap of 600, so the oldest event, "0", is dropped and "1"
        // becomes the first.
        for (int i = 0; i < 601; i++) {
            store.insert(event(Event.CLICK, String.valueOf(i)));
        }
        assertEquals(600, store.count());
        String oldest = store.getEvents("https://collector.example/rv/a").get(0).json;
        assertEquals("1", new JSONObject(oldest).getString("ext"));
    }
}
