/*
 * Looks up the device's advertising ID and limit-ad-tracking flag off the main thread and hands
 * the outcome to an AdIdClient.Callback. doInBackground asks an InfoProvider for the info and
 * wraps it in Succeed, or wraps a caught exception in Failed. onPostExecute then passes that
 * Result to the callback on the UI thread.
 */
package jp.lorlevik.fluctsdk.adid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;

public class AdIdTask extends AsyncTask<Void, Void, AdIdClient.Result> {
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final Context context;

    @NonNull
    private final AdIdClient.Callback callback;

    @NonNull
    private final InfoProvider infoProvider;

    public AdIdTask(@NonNull Context context, @NonNull AdIdClient.Callback callback) {
        // The default provider calls Google Play services directly, and the three-argument
        // constructor lets another provider be supplied instead.
        this(context, callback, new InfoProvider() {
            @Override
            @NonNull
            public AdvertisingIdClient.Info fetchInfo(@NonNull Context context)
                    throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
                return AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
        });
    }

    public AdIdTask(@NonNull Context context, @NonNull AdIdClient.Callback callback, @NonNull InfoProvider infoProvider) {
        this.context = context;
        this.callback = callback;
        this.infoProvider = infoProvider;
    }

    @Override
    protected AdIdClient.Result doInBackground(Void... voids) {
        try {
            // Only the four exception types listed below become a Failed result; any other
            // exception from the provider is not caught here.
            AdvertisingIdClient.Info info = infoProvider.fetchInfo(context);
            return new AdIdClient.Succeed(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {
            return new AdIdClient.Failed(e);
        }
    }

    @Override
    protected void onPostExecute(AdIdClient.Result result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    /**
     * Seam over AdvertisingIdClient, so the lookup can be replaced without touching
     * doInBackground.
     */
    interface InfoProvider {
        @NonNull
        AdvertisingIdClient.Info fetchInfo(@NonNull Context context)
                throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException;
    }
}
