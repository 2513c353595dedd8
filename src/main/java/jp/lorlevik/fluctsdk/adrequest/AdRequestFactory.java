/*
 * Builds the ad-server request shared by every ad format. A subclass supplies a base request
 * carrying its own URL and format parameters, and buildRequest layers device, app and media
 * parameters on top of it. It then adds the targeting and child-directed flags and wraps the
 * result in an AdRequestTask. Whether child-directed treatment applies decides two things: whether
 * age, birthday and gender are sent here, and, through the task's skipAdvertisingId flag, whether
 * the advertising ID is fetched later.
 */
package jp.lorlevik.fluctsdk.adrequest;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.adrequest.HttpRequest.HttpRequestBuilder;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.SupportedMime;

public abstract class AdRequestFactory {

    /**
     * Device values are read fresh on each call. addParam URL-encodes every value, and a key added
     * twice keeps only its last value.
     */
    protected AdRequestTask buildRequest(Context context, HttpRequest baseRequest, MediaId mediaId, @Nullable LorlevikAdRequestTargeting targeting) {
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(baseRequest)
                .addParam("G", mediaId.getGroupId())
                .addParam("u", mediaId.getUnitId())
                .addParam("os", "Android")
                .addParam("sv", Lorlevik.getVersion())
                .addParam("osv", Build.VERSION.RELEASE)
                .addParam("dm", Build.MODEL)
                .addParam("bundle", context.getPackageName())
                .addParam("ns", DeviceInfo.getNetworkType(context))
                .addParam("loc", Locale.getDefault().toString())
                .addParam("make", Build.MANUFACTURER)
                .addParam("hwv", Build.PRODUCT)
                .addParam("apv", DeviceInfo.getAppVersion(context))
                .addParam("mcc", DeviceInfo.getMcc(context))
                .addParam("mnc", DeviceInfo.getMnc(context))
                .addParam("adcount", "1")
                .addParam("mimes", SupportedMime.getDlvParam());

        final boolean isChildDirected;
        final MaxAdContentRating requiredMaxAdContentRating;
        // With no targeting object the request counts as not child-directed, sends "false" for
        // both flags and carries no rating.
        if (targeting != null) {
            isChildDirected = ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs());
            // Under child-directed treatment the personal targeting fields are dropped entirely;
            // the warning is logged only when the caller had actually set some of them.
            if (!isChildDirected) {
                applyTargeting(builder, targeting);
            } else if (LorlevikAdRequestTargeting.isTargetingInfoDefined(targeting)) {
                LorlevikInternalLog.w("AdServerClientFactory", "Targeting info is ignored reason IBA disabled.");
            }
            builder.addParam("child", isChildDirected ? "true" : "false")
                    .addParam("underage", targeting.isUnderAgeOfConsent() ? "true" : "false");
            requiredMaxAdContentRating = ChildDirectedConfigs.getRequiredMaxAdContentRating(targeting.getChildDirectedConfigs());
        } else {
            isChildDirected = false;
            requiredMaxAdContentRating = null;
            builder.addParam("child", "false").addParam("underage", "false");
        }

        // The "rate" key appears only when targeting exists and its configs yield a rating.
        if (requiredMaxAdContentRating != null) {
            builder.addParam("rate", requiredMaxAdContentRating.label);
        }

        // isChildDirected becomes the task's skipAdvertisingId, so child-directed requests never
        // carry the ifa and lmt parameters.
        return new AdRequestTask(context, builder.build(), isChildDirected);
    }

    /**
     * Each apply step is independent and skips its field when null, so any subset of age, birthday
     * and gender may be sent.
     */
    @VisibleForTesting
    void applyTargeting(HttpRequestBuilder builder, LorlevikAdRequestTargeting targeting) {
        applyAge(builder, targeting);
        applyBirthday(builder, targeting);
        applyGender(builder, targeting);
    }

    private void applyAge(HttpRequestBuilder builder, LorlevikAdRequestTargeting targeting) {
        if (targeting.getAge() == null) {
            return;
        }
        builder.addParam("age", String.valueOf(targeting.getAge()));
    }

    private void applyBirthday(HttpRequestBuilder builder, LorlevikAdRequestTargeting targeting) {
        if (targeting.getBirthday() == null) {
            return;
        }
        builder.addParam("birthday", formatBirthday(targeting));
    }

    /**
     * Formats in the device's default time zone, so a birthday of 5 March 1990 becomes
     * "1990-03-05".
     */
    private String formatBirthday(LorlevikAdRequestTargeting targeting) {
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(targeting.getBirthday());
    }

    private void applyGender(HttpRequestBuilder builder, LorlevikAdRequestTargeting targeting) {
        if (targeting.getGender() == null) {
            return;
        }

        // The enum's ordinal is sent, so the wire value is the constant's position, with the first
        // constant giving "0"; reordering the enum's constants changes what the server receives.
        builder.addParam("gender", String.valueOf(targeting.getGender().ordinal()));
    }
}
