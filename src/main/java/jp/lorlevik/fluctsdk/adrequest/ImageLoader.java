/*
 * Fetches an image into a caller-owned LruCache keyed by its URL and tells the callback once the
 * bitmap is there. A cache hit answers synchronously. A miss starts an ImageLoadTask on the shared
 * thread pool and keeps it as currentTask so cancel can stop it. The callback receives the cache,
 * not the bitmap, so callers read the image back with the same URL.
 */
package jp.lorlevik.fluctsdk.adrequest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
    @Nullable
    private ImageLoadTask currentTask;

    public ImageLoader() {
    }

    /**
     * Each miss replaces currentTask without cancelling the earlier task, so cancel reaches only
     * the latest load.
     */
    public void load(String imageUrl, LruCache<String, Bitmap> cache, final ImageLoadCallback callback) {
        Bitmap cachedBitmap = cache.get(imageUrl);
        if (cachedBitmap == null) {
            currentTask = new ImageLoadTask(cache, new ImageLoadCallback() {
                @Override
                public void onLoaded(LruCache<String, Bitmap> cache) {
                    // Clears currentTask only if it still points at this load's task, so a newer
                    // load stays cancellable. Here this is the anonymous wrapper, which the task
                    // holds as its callback.
                    if (currentTask != null && currentTask.callback == this) {
                        currentTask = null;
                    }
                    callback.onLoaded(cache);
                }

                @Override
                public void onError(Exception e) {
                    if (currentTask != null && currentTask.callback == this) {
                        currentTask = null;
                    }
                    callback.onError(e);
                }
            });
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        } else {
            callback.onLoaded(cache);
        }
    }

    /**
     * cancel(true) may interrupt the download, and a cancelled AsyncTask skips onPostExecute, so
     * the caller's callback is not invoked for that load.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    @VisibleForTesting
    static class ImageLoadTask extends AsyncTask<String, Void, Exception> {
        private final LruCache<String, Bitmap> cache;
        private final ImageLoadCallback callback;

        @VisibleForTesting
        ImageLoadTask(LruCache<String, Bitmap> cache, ImageLoadCallback callback) {
            this.cache = cache;
            this.callback = callback;
        }

        @Override
        protected Exception doInBackground(String... urls) {
            return fetchBitmap(urls);
        }

        @Override
        protected void onPostExecute(Exception e) {
            deliverResult(e);
        }

        /**
         * Only the first URL is used. Returns null on success and the exception otherwise, which
         * deliverResult turns into onLoaded or onError.
         */
        protected Exception fetchBitmap(String... args) {
            String url = args[0];
            HttpURLConnection con = null;

            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                int status = con.getResponseCode();
                // Any status outside 200 to 299, such as 304 or 404, fails before the body is
                // read.
                if (status < 200 || status >= 300) {
                    return new ImageLoadException(ImageLoadException.ImageLoadFailure.INVALID_HTTP_STATUS);
                }

                InputStream is = con.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // decodeStream returns null for data it cannot decode; that is reported as
                // CACHE_FAILURE and nothing is cached.
                if (bmp == null) {
                    return new ImageLoadException(ImageLoadException.ImageLoadFailure.CACHE_FAILURE);
                }

                // Cached under the exact URL string passed to load, which is the key load looks
                // up.
                cache.put(url, bmp);
                is.close();
                return null;
            } catch (Exception e) {
                return e;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        protected void deliverResult(Exception e) {
            if (e != null) {
                callback.onError(e);
            } else {
                callback.onLoaded(cache);
            }
        }
    }

    public interface ImageLoadCallback {
        void onLoaded(LruCache<String, Bitmap> cache);
        void onError(Exception e);
    }

    /**
     * Reports which check in fetchBitmap failed and carries no message or cause.
     */
    public static class ImageLoadException extends Exception {
        private final ImageLoadFailure failure;
        public ImageLoadException(ImageLoadFailure failure) {
            super();
            this.failure = failure;
        }

        enum ImageLoadFailure {
            INVALID_HTTP_STATUS, CACHE_FAILURE
        }
    }
}
