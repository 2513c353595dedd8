/*
 * Runs one ad request off the main thread. fetchAd completes the factory's request with storage
 * and user-agent parameters, and also the advertising ID unless told to skip it. It executes the
 * request through HttpClient and packs either the response or the thrown exception, together with
 * whatever advertising info was obtained. deliverResult then runs on the main thread and routes
 * the packed result to the callback, which must be set before the task finishes or the result is
 * dropped.
 */
package jp.lorlevik.fluctsdk.adrequest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.core.AdvertisingInfoProvider;
import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

public class AdRequestTask extends AsyncTask<Void, Void, AdRequestTask.AdResponseResult> {
    private static final String TAG = "b";

    /**
     * Held weakly so a pending request does not keep the context reachable; fetchAd copes with it
     * having been cleared.
     */
    private final WeakReference<Context> contextRef;
    @VisibleForTesting
    final HttpRequest request;
    private final boolean skipAdvertisingId;
    @Nullable
    private AdRequestCallback callback;

    public AdRequestTask(@NonNull Context context, HttpRequest request, boolean skipAdvertisingId) {
        this.contextRef = new WeakReference<>(context);
        this.request = request;
        this.skipAdvertisingId = skipAdvertisingId;
    }

    public void setCallback(@Nullable AdRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AdResponseResult doInBackground(Void... params) {
        return fetchAd(params);
    }

    @Override
    protected void onPostExecute(AdResponseResult adResponseResult) {
        deliverResult(adResponseResult);
    }

    /**
     * Any exception, including an IllegalStateException from build or an I/O failure, is caught
     * and returned rather than thrown, so doInBackground always yields a result.
     */
    protected AdResponseResult fetchAd(Void... params) {
        AdvertisingInfo info = null;
        try {
            Context context = contextRef.get();
            // The user-agent setup runs only on API levels above 17 (JELLY_BEAN_MR1); on older
            // levels getUserAgent is read without it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DeviceInfo.initUserAgent(context);
            }

            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(request);
            builder.addParam("asc", DeviceInfo.getAvailableStorageString())
                    .addHeader("User-Agent", DeviceInfo.getUserAgent());

            // Skipped for child-directed requests and when the context has been collected; a null
            // info simply leaves out ifa and lmt.
            if (!skipAdvertisingId && context != null) {
                info = new AdvertisingInfoProvider().getAdvertisingInfo(context);
                if (info != null) {
                    // lmt carries the limit-ad-tracking flag as "1" or "0".
                    builder.addParam("ifa", info.getAdvertisingId())
                            .addParam("lmt", info.isLmt() ? "1" : "0");
                }
            }

            HttpClient client = new HttpClient();
            HttpRequest request =  builder.build();
            LorlevikInternalLog.d(TAG, "url: " + request.getUrl());

            AdResponse res = client.execute(request);
            LorlevikInternalLog.dLarge(TAG, res.getBody());

            // The holder is created even when info is null, so callbacks always receive a non-null
            // holder.
            return new AdResponseResult(res, null, new AdvertisingInfoHolder(info));
        } catch (Exception e) {
            // info is declared outside the try, so an advertising ID fetched before a later
            // failure still reaches onError.
            return new AdResponseResult(null, e, new AdvertisingInfoHolder(info));
        }
    }

    protected void deliverResult(AdResponseResult result) {
        if (callback == null) {
            return;
        }

        // Only status 200 counts as success. A 204 or 404 reaches onError with the response and a
        // null error, while a thrown exception reaches it with a null response.
        if (result.getResponse() != null && result.getResponse().getStatusCode() == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(result.getResponse(), result.getInfo());
        } else {
            callback.onError(result.getResponse(), result.getError(), result.getInfo());
        }
    }

    /**
     * Carries exactly one of response or error from the background thread to deliverResult,
     * together with the advertising info holder.
     */
    static class AdResponseResult {
        @Nullable
        private final AdResponse response;
        @Nullable
        private final Exception error;
        @NonNull
        private final AdvertisingInfoHolder info;

        AdResponseResult(@Nullable AdResponse response, @Nullable Exception error, @NonNull AdvertisingInfoHolder info) {
            this.response = response;
            this.error = error;
            this.info = info;
        }

        @Nullable
        AdResponse getResponse() {
            return response;
        }

        @Nullable
        Exception getError() {
            return error;
        }

        @Nullable
        AdvertisingInfoHolder getInfo() {
            return info;
        }
    }

    public static class AdvertisingInfoHolder {
        @Nullable
        private final AdvertisingInfo advertisingInfo;

        AdvertisingInfoHolder(@Nullable AdvertisingInfo advertisingInfo) {
            this.advertisingInfo = advertisingInfo;
        }

        @Nullable
        public AdvertisingInfo getAdvertisingInfo() {
            return advertisingInfo;
        }
    }

    public interface AdRequestCallback {
        void onSuccess(AdResponse response, AdvertisingInfoHolder info);

        /**
         * error is null when the server answered with a status other than 200, and response is
         * null when an exception was thrown.
         */
        void onError(@Nullable AdResponse response, Exception error, AdvertisingInfoHolder info);
    }
}
