/*
 * Builds native ad requests. The base request names the fixed endpoint and states, for each asset
 * slot, whether the view binder has a view for it. The shared factory then adds device, media and
 * targeting parameters. createRequest returns a task that the caller must still give a callback
 * and execute.
 */
package jp.lorlevik.fluctsdk.adrequest;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.LorlevikViewBinder.Element;
import jp.lorlevik.fluctsdk.shared.MediaId;

public class NativeAdRequestFactory extends AdRequestFactory {

    public AdRequestTask createRequest(Context context, MediaId mediaId, LorlevikViewBinder binder,
            @Nullable LorlevikAdRequestTargeting targeting) {
        HttpRequest baseRequest = buildNativeRequest(binder);
        return super.buildRequest(context, baseRequest, mediaId, targeting);
    }

    @VisibleForTesting
    HttpRequest buildNativeRequest(LorlevikViewBinder binder) {
        // Built as a full request so that AdRequestFactory can reopen it with a builder and append
        // more parameters; ncr_adv is sent with an empty value.
        return new HttpRequest.HttpRequestBuilder("https://sb.ads.example/sdk/a/ncr/v1")
                .addParam("ncr_adv", "")
                .addParam("protocols", "7")
                .addParam("e_title", elementState(binder, Element.TITLE))
                .addParam("e_description", elementState(binder, Element.DESCRIPTION))
                .addParam("e_mainMedia", elementState(binder, Element.MAIN_MEDIA))
                .addParam("e_icon", elementState(binder, Element.ICON))
                .addParam("e_adchoice", elementState(binder, Element.ADCHOICE))
                .addParam("e_buttonLabel", elementState(binder, Element.CTA_LABEL))
                .addParam("e_productName", elementState(binder, Element.PRODUCT_NAME))
                .addParam("e_advertiserName", elementState(binder, Element.ADVERTISER_NAME))
                .build();
    }

    /**
     * Gives "true" or "false" per element, for example e_icon=false when the binder has no icon
     * view.
     */
    private String elementState(LorlevikViewBinder binder, Element element) {
        return String.valueOf(binder.hasElement(element));
    }
}
