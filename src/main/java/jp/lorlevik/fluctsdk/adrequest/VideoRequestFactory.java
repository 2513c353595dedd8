/*
 * Screen-sized request factory whose only role is to point requests at the video ad endpoint.
 */
package jp.lorlevik.fluctsdk.adrequest;

import androidx.annotation.NonNull;

public class VideoRequestFactory extends ScreenRequestFactory {

    @Override
    @NonNull
    protected String getBaseUrl() {
        return "https://sh.ads.example/sdk/a/rv/";
    }
}
