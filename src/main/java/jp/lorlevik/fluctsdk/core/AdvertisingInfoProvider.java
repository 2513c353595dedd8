/*
 * Returns the device's advertising ID and limit-ad-tracking flag, or null when they can't be read.
 * Play Services availability is checked first and any result other than SUCCESS gives null; only
 * then is AdvertisingIdClient queried, and its three checked exceptions or a null answer also give
 * null.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

/**
 * Provides Advertising Identifier to the caller.
 * In order to prevent an exception from {@link AdvertisingIdClient}(it's for google-play-services),
 * It is required to check Play Services is available.
 */
public class AdvertisingInfoProvider {

    /**
     * Meant for worker threads because AdvertisingIdClient.getAdvertisingIdInfo blocks on a Play
     * Services connection and is not allowed on the main thread.
     */
    @WorkerThread
    @Nullable
    public AdvertisingInfo getAdvertisingInfo(final Context context) {
        int result = this.checkPlayServices(context);
        if (result != ConnectionResult.SUCCESS) {
            return null;
        }

        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (final IOException | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException ex) {
            // Ignore
            return null;
        }

        if (adInfo == null) {
            return null;
        }

        return new AdvertisingInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
    }

    public int checkPlayServices(final Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
