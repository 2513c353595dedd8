/*
 * sendVastEvents builds the macro values, sendTrackingEvents fills them into each URL, and
 * sendTrackingEvent starts one TrackingTask per URL. Each task runs its GET on a worker thread and
 * passes the response or the exception to the single listener field when it finishes.
 */
package jp.lorlevik.fluctsdk.shared.network;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.util.List;

import jp.lorlevik.fluctsdk.adrequest.AdResponse;
import jp.lorlevik.fluctsdk.adrequest.HttpClient;
import jp.lorlevik.fluctsdk.adrequest.HttpRequest;
import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.vast.MacroReplacer;

/**
 * Sends tracking requests (impressions, VAST trackers): one GET per URL, in the background. The
 * listener hears of each request on the main thread.
 */
public class AdEventTracker {
    @Nullable
    private OnFinishListener listener;

    public void setOnFinishListener(@Nullable OnFinishListener listener) {
        this.listener = listener;
    }

    public void sendTrackingEvent(String url) {
        // The shared thread pool lets the requests run side by side, so listener calls can arrive
        // in a different order than the URLs.
        new TrackingTask(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the [KEY] macros of each URL with the given values before it is sent.
     */
    public void sendTrackingEvents(List<String> urls, MacroKeyValue macros) {
        for (String url : urls) {
            // Each URL gets its own task, so one failing request does not stop the rest.
            sendTrackingEvent(MacroReplacer.replaceMacros(url, macros));
        }
    }

    /**
     * Sends VAST trackers with [TIMESTAMP] and, for Error URLs, the error's [ERRORCODE].
     */
    public void sendVastEvents(List<String> urls, @Nullable ErrorContainer error) {
        MacroKeyValue macros = new MacroKeyValue();
        if (error != null) {
            macros.put("ERRORCODE", error.errorCode.getValueString());
        }
        // Read once per call, so every URL of one batch carries the same timestamp.
        macros.put("TIMESTAMP", Utils.getTimestamp());
        sendTrackingEvents(urls, macros);
    }

    public interface OnFinishListener {
        void onFinish(@Nullable AdResponse adResponse, @Nullable Exception exception);
    }

    private class TrackingTask extends AsyncTask<Void, Void, AdResponse> {
        private final String url;
        private Exception exception;

        TrackingTask(String url) {
            this.url = url;
        }

        @Override
        protected AdResponse doInBackground(Void... unused) {
            try {
                HttpRequest request = new HttpRequest.HttpRequestBuilder(url)
                        .addHeader("User-Agent", DeviceInfo.getUserAgent())
                        .build();
                return new HttpClient().execute(request);
            } catch (Exception e) {
                // Kept for onPostExecute, which then gets a null response along with this
                // exception.
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(AdResponse response) {
            // The field is read when the request ends, so a listener set or cleared after sending
            // decides who hears of it.
            if (listener != null) {
                listener.onFinish(response, exception);
            }
        }
    }
}
