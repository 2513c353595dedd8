/*
 * Gathers app, device, network and view facts into a BidRequestParams for an ad request.
 * createParams calls each private getter when it runs, so free disk, the active connection and the
 * view's measured size reflect the moment of the call. The metrics, resolver and logger are
 * supplied at construction, or the second constructor builds them from a View. A missing package
 * entry or telephony service yields an empty string or null rather than an exception.
 */
package jp.lorlevik.fluctsdk.banner.delegate.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.banner.LorlevikAdSize;
import jp.lorlevik.fluctsdk.banner.delegate.AdLogger;
import jp.lorlevik.fluctsdk.banner.delegate.BidRequestParams;
import jp.lorlevik.fluctsdk.banner.delegate.ConnectivityResolver;
import jp.lorlevik.fluctsdk.banner.viewability.ViewMetrics;
import jp.lorlevik.fluctsdk.banner.viewability.ViewSize;
import jp.lorlevik.fluctsdk.shared.SupportedMime;

public class DlvParamsFactory {

    private static final String TAG = "DlvParamsFactory";

    @NonNull
    private final Context context;
    @NonNull
    private final AdLogger logger;
    @NonNull
    private final ConnectivityResolver connectivityResolver;
    @NonNull
    private final ViewMetrics viewMetrics;

    public DlvParamsFactory(@NonNull Context context, @NonNull ViewMetrics viewMetrics, @NonNull ConnectivityResolver resolver, @NonNull AdLogger logger) {
        this.context = context;
        this.viewMetrics = viewMetrics;
        this.connectivityResolver = resolver;
        this.logger = logger;
    }

    public DlvParamsFactory(@NonNull View view, @NonNull AdLogger logger) {
        // Builds the metrics and resolver from the view's own context; ConnectivityResolver throws
        // IllegalStateException here if the connectivity service cannot be resolved.
        this(view.getContext(), new ViewMetrics(view), new ConnectivityResolver(view.getContext()), logger);
    }

    @NonNull
    private String getSdkVersion() {
        return Lorlevik.getVersion();
    }

    @NonNull
    private String getAppVersion() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // Looks up this app's own package with no flags; NameNotFoundException is logged and
            // yields "".
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error(TAG, e);
            return "";
        }
    }

    @NonNull
    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @NonNull
    private String getDeviceModel() {
        return Build.MODEL;
    }

    @NonNull
    private String getPackageName() {
        return context.getPackageName();
    }

    @Nullable
    private ViewSize getViewSize() {
        return viewMetrics.getSize();
    }

    @NonNull
    private String getDiskSpaceLabel() {
        // Appends "gb" to the float, e.g. 3.81 becomes "3.81gb".
        return getAvailableDiskGb() + "gb";
    }

    private float getAvailableDiskGb() {
        // ユーザーのデータ (/data) があるディスク領域
        StatFs internalStatFs = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks times block size gives the free bytes on the data partition; e.g.
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, about 3.8147 after dividing by
        // 2^30, rounded to 3.81.
        long internalBlockNum = internalStatFs.getAvailableBlocks();
        long internalBlockSize = internalStatFs.getBlockSize();
        float gbInternalMemory = (float) internalBlockSize * internalBlockNum;
        gbInternalMemory /= 1073741824F; // 2^30
        // 小数点以下第2位までに四捨五入
        gbInternalMemory = Math.round(gbInternalMemory * 100f) / 100f;
        return gbInternalMemory;
    }

    @Nullable
    private String getNetworkOperator() {
        String result = null;
        // null when the telephony service is unavailable; the operator string itself may also be
        // empty.
        Object obj = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (obj instanceof TelephonyManager) {
            TelephonyManager tm = (TelephonyManager) obj;
            result = tm.getNetworkOperator();
        }
        return result;
    }

    @Nullable
    private String getMobileCountryCode() {
        String networkOperator = this.getNetworkOperator();
        String mcc = null;
        // The first three characters are taken as the country code, e.g. "12345" gives "123"; a
        // string shorter than three gives null.
        if (networkOperator != null && networkOperator.length() >= 3) {
            mcc = networkOperator.substring(0, 3);
        }
        return mcc;
    }

    @Nullable
    private String getMobileNetworkCode() {
        String networkOperator = this.getNetworkOperator();
        String mnc = null;
        // Everything after the first three characters is the network code, so "12345" gives "45";
        // a string of exactly three characters gives null rather than "".
        if (networkOperator != null && networkOperator.length() > 3) {
            mnc = networkOperator.substring(3);
        }
        return mnc;
    }

    @NonNull
    public BidRequestParams createParams(@NonNull String ifa, boolean limitAdTracking, @NonNull LorlevikAdSize adSize) {
        ViewSize viewSize = getViewSize();
        // The first argument is the fixed source label "SDK"; arguments are positional and must
        // keep the BidRequestParams constructor's order.
        return new BidRequestParams(
                "SDK",
                ifa,
                limitAdTracking,
                getPackageName(),
                getSdkVersion(),
                getOsVersion(),
                getAppVersion(),
                getDeviceModel(),
                ConnectivityResolver.ConnectionType.toNetworkString(connectivityResolver.resolveActiveType()),
                SupportedMime.getDlvParam(),
                MraidVersion.joinValues(),
                getDiskSpaceLabel(),
                adSize.widthInDp != null ? String.valueOf(adSize.widthInDp) : null,
                adSize.heightInDp != null ? String.valueOf(adSize.heightInDp) : null,
                viewSize != null ? String.valueOf(viewSize.width) : null,
                viewSize != null ? String.valueOf(viewSize.height) : null,
                getMobileNetworkCode(),
                getMobileCountryCode()
        );
    }
}
