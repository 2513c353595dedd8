/*
 * Stores one log event off the main thread: doInBackground calls loadProvider on the first
 * LogEvent passed, then inserts it through LogEventStore, ignoring any further events.
 */
package jp.lorlevik.fluctsdk.logstore;

import android.os.AsyncTask;

import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;

public class InsertEventTask extends AsyncTask<LogEvent, Void, Void> {
    private final LogEventStore store;

    public InsertEventTask(LogEventStore store) {
        this.store = store;
    }

    @Override
    protected Void doInBackground(LogEvent... events) {
        events[0].loadProvider();
        store.insert(events[0]);
        return null;
    }
}
