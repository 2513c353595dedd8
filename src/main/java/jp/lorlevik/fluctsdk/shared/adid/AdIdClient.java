package jp.lorlevik.fluctsdk.shared.adid;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.adid.AdIdTask;

/**
 * Reads the advertising id from Play services off the main thread and hands the result to the
 * callback on the main thread.
 */
public class AdIdClient {

    public void load(@NonNull Context context, @NonNull Callback callback) {
        new AdIdTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface Callback {
        void onResult(@NonNull Result result);
    }

    public abstract static class Result {
    }

    public static class Succeed extends Result {
        public final String adId;
        public final boolean isLmt;

        public Succeed(String adId, boolean isLmt) {
            this.adId = adId;
            this.isLmt = isLmt;
        }
    }

    public static class Failed extends Result {
        public final Exception exception;

        public Failed(Exception exception) {
            this.exception = exception;
        }
    }
}
