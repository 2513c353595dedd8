package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.database.DatabaseManager;
import jp.lorlevik.fluctsdk.logstore.InsertEventTask;
import jp.lorlevik.fluctsdk.logstore.LogEventDbHelper;
import jp.lorlevik.fluctsdk.logstore.LogEventStore;
import jp.lorlevik.fluctsdk.logstore.SendEventsTask;

/**
 * Stores each event in the SQLite log and then uploads the stored batches. The store is not
 * thread-safe, so every insert and upload runs on one serial thread.
 */
public class LogEventRecorder {
    private static LogEventRecorder instance;
    private final Context context;
    private final LogEventStore store;
    /**
     * Static and single-threaded, so events from every recorder instance share one queue, run in
     * the order they are added.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private LogEventRecorder(Context context) {
        this.context = context;
        this.store = new LogEventStore(new DatabaseManager(new LogEventDbHelper(context)));
    }

    public static synchronized LogEventRecorder getInstance(Context context) {
        // The recorder belongs to one application; another application context gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            // Only the application context is kept, so no Activity outlives its screen through
            // this field.
            instance = new LogEventRecorder(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A failed upload leaves its batch stored; the upload after the next event retries it.
     */
    public void addEvent(LogEvent event) {
        // The insert is queued before the upload on the same serial thread, so that upload already
        // sees this event.
        new InsertEventTask(store).executeOnExecutor(executor, event);
        new SendEventsTask(store, context).executeOnExecutor(executor);
    }
}
