/*
 * execute starts a DownloadTask on the thread pool. The task asks the cache for the URL's path,
 * downloads into the cache only when the path is missing, then asks again. onPostExecute hands
 * either the path or the stored exception to the listener. Only the last started task is kept, and
 * cancel acts on that task alone.
 */
package jp.lorlevik.fluctsdk.shared.network;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.io.CacheService;

/**
 * Downloads a video into the cache service and reports the cached file's path, or the failure, on
 * the main thread. A video already in the cache is not downloaded again.
 */
public class VideoDownloader {
    @Nullable
    private DownloadTask task;

    public void execute(String url, CacheService cacheService, Listener listener) {
        // A second execute replaces the field, so the earlier task keeps running and can no longer
        // be cancelled through this object.
        task = new DownloadTask(url, cacheService, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * After cancel the listener is not called.
     */
    public void cancel() {
        if (task != null) {
            // true also asks for the worker thread to be interrupted.
            task.cancel(true);
        }
    }

    public interface Listener {
        void onSuccess(String backingFilePath);

        void onFailure(Exception e);
    }

    private static class DownloadTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final CacheService cacheService;
        private final Listener listener;
        private Exception exception;

        DownloadTask(String url, CacheService cacheService, Listener listener) {
            this.url = url;
            this.cacheService = cacheService;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... unused) {
            try {
                String path = cacheService.getPath(url);
                if (path != null) {
                    return path;
                }
                download();
                // Read again after the write because the cache decides where the file lives; null
                // means the put left no entry.
                path = cacheService.getPath(url);
                if (path == null) {
                    throw new IOException("not cached: " + url);
                }
                return path;
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        private void download() throws IOException {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Connecting and each read may take up to 5 seconds. A timeout becomes the
                // exception passed to onFailure.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.addRequestProperty("User-Agent", DeviceInfo.getUserAgent());
                int status = con.getResponseCode();
                // Any status but 200, such as 404 or 500, fails before anything is written to the
                // cache.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + ": " + url);
                }
                InputStream in = con.getInputStream();
                try {
                    cacheService.put(url, in);
                } catch (IOException e) {
                    // A partly written file would later pass for the whole video.
                    cacheService.remove(url);
                    throw e;
                } finally {
                    // Runs whether put succeeds or fails, before the outer finally disconnects.
                    in.close();
                }
            } finally {
                con.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null) {
                listener.onSuccess(path);
            } else {
                listener.onFailure(exception);
            }
        }
    }
}
