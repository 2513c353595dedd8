/*
 * Uploads stored log events in the background, one endpoint at a time. For each endpoint from
 * LogEventStore.getEndpoints, it reads a batch of up to 10 of the oldest events, POSTs them as a
 * JSON array, and deletes those rows only after an HTTP 200 response. The first empty batch or
 * failed send ends the run, and unsent events stay stored. The optional listener is notified
 * exactly once at every exit, on the background thread.
 */
package jp.lorlevik.fluctsdk.logstore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.adrequest.HttpClient;
import jp.lorlevik.fluctsdk.adrequest.HttpMethod;
import jp.lorlevik.fluctsdk.adrequest.HttpRequest;
import jp.lorlevik.fluctsdk.adrequest.AdResponse;

public class SendEventsTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "e";
    private final LogEventStore store;
    /**
     * Held weakly so a pending task does not keep the Context alive. It may be null or cleared,
     * and is used only to set up the user agent.
     */
    private final WeakReference<Context> contextRef;
    /**
     * May stay null; every exit of doInBackground checks it before notifying.
     */
    private OnFinishedListener listener;

    public SendEventsTask(LogEventStore store, @Nullable Context context) {
        this.store = store;
        this.contextRef = new WeakReference<>(context);
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        List<String> endpoints = store.getEndpoints();
        if (endpoints.isEmpty()) {
            if (listener != null) {
                listener.onFinished();
            }
            return null;
        }

        for (String endpoint : endpoints) {
            List<LogEventStore.StoredEvent> events = store.getEvents(endpoint);
            // A listed endpoint with no rows ends the whole run instead of moving on to the next
            // endpoint.
            if (events.isEmpty()) {
                if (listener != null) {
                    listener.onFinished();
                }
                return null;
            }
            // Rows are deleted only after a successful send, so after a failure the same batch is
            // still stored and is read again on a later run.
            if (isSuccess(sendEvents(endpoint, events))) {
                LorlevikInternalLog.d(TAG, "Succeeded to send " + events.size() + " LogEvents to " + endpoint);
                deleteEvents(events);
            } else {
                LorlevikInternalLog.d(TAG, "failed to send LogEvents");
                if (listener != null) {
                    listener.onFinished();
                }
                return null;
            }
        }

        if (listener != null) {
            listener.onFinished();
        }
        return null;
    }

    /**
     * Returns null when the request throws IOException, and isSuccess treats null as failure. The
     * user agent is initialised from the context only on API 17 or later and when the context is
     * still available; otherwise DeviceInfo.getUserAgent is used as it stands.
     */
    @Nullable
    private AdResponse sendEvents(String endpoint, List<LogEventStore.StoredEvent> events) {
        try {
            Context context = contextRef.get();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context != null) {
                DeviceInfo.initUserAgent(context);
            }
            HttpRequest request = new HttpRequest.HttpRequestBuilder(endpoint)
                    .setMethod(HttpMethod.POST)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", DeviceInfo.getUserAgent())
                    .setBody(toJson(events))
                    .build();
            HttpClient client = new HttpClient();
            return client.execute(request);
        } catch (IOException ignored) {
        }
        return null;
    }

    private void deleteEvents(List<LogEventStore.StoredEvent> events) {
        for (LogEventStore.StoredEvent event : events) {
            // Each delete is a separate write. An event whose row is already gone deletes 0 rows.
            store.delete(event.id);
        }
    }

    /**
     * Any status other than 200, including other 2xx codes, counts as failure.
     */
    boolean isSuccess(AdResponse response) {
        return response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Joins the stored JSON strings unchanged into an array, so each must already be a JSON value.
     * For example, {"a":1} and {"b":2} give [{"a":1},{"b":2}], and an empty list gives [].
     */
    String toJson(List<LogEventStore.StoredEvent> events) {
        StringBuilder json = new StringBuilder();
        json.append("[");
        boolean isFirst = true;
        for (LogEventStore.StoredEvent event : events) {
            if (isFirst) {
                isFirst = false;
            } else {
                json.append(",");
            }
            json.append(event.json);
        }
        json.append("]");
        return json.toString();
    }

    /**
     * Called once per run, from the background thread, whether the upload finished, stopped early
     * or had nothing to send.
     */
    public interface OnFinishedListener {
        void onFinished();
    }
}
