/*
 * Builds requests for full-screen formats. Subclasses supply only the endpoint, and this class
 * adds the display size in both physical pixels and density-independent units. It then hands off
 * to AdRequestFactory for the shared parameters.
 */
package jp.lorlevik.fluctsdk.adrequest;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.shared.MediaId;

public abstract class ScreenRequestFactory extends AdRequestFactory {

    public AdRequestTask createRequest(Context context, MediaId mediaId, @Nullable LorlevikAdRequestTargeting targeting) {
        HttpRequest baseRequest = buildScreenRequest(context);
        return super.buildRequest(context, baseRequest, mediaId, targeting);
    }

    @NonNull
    protected abstract String getBaseUrl();

    @VisibleForTesting
    HttpRequest buildScreenRequest(Context context) {
        DisplayMetrics disp = context.getResources().getDisplayMetrics();

        return new HttpRequest.HttpRequestBuilder(getBaseUrl())
            .addParam("protocols", "3,6")
            .addParam("devicew", String.valueOf(disp.widthPixels))
            .addParam("deviceh", String.valueOf(disp.heightPixels))
            .addParam("w", String.valueOf(Math.round(disp.widthPixels / disp.density)))
            .addParam("h", String.valueOf(Math.round(disp.heightPixels / disp.density)))
            .build();
    }
}
