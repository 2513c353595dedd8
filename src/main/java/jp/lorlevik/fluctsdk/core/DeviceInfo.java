/*
 * Static helpers that read device, network, storage and app details, build a user agent and locate
 * the view an ad is placed in. Missing data usually gives an empty string rather than an
 * exception. The only shared state is userAgent: initUserAgent fills it on a worker thread on API
 * 17 or later, initUserAgentWebView fills it on the UI thread at any level, and getUserAgent
 * returns an SDK-version string until one of them has run.
 */
package jp.lorlevik.fluctsdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.lorlevik.fluctsdk.Lorlevik;

public class DeviceInfo {
	private volatile static String userAgent;
	private static final String TAG = "e";
	private DeviceInfo() { // Prevent instantiate
	}

	public static String getAppVersion(final Context context){
		String appVersion = "";
		final PackageManager manager = context.getPackageManager();
		try {
			final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				appVersion = info.versionName;
			}
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		return appVersion;
	}

	public static String getMcc(final Context context) {
		final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String operator = telephonyMgr.getNetworkOperator();
		// The network operator string is the MCC followed by the MNC; "12345" gives MCC "123" and
		// MNC "45", and a string shorter than three characters gives "" here.
		if(operator.length() < 3) return "";
		return operator.substring(0, 3);
	}

	public static String getMnc(final Context context) {
		final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String operator = telephonyMgr.getNetworkOperator();
		// Exactly three characters means there is no MNC part, so "123" gives MNC "".
		if(operator.length() <= 3) return "";
		return operator.substring(3);
	}

	public static String getNetworkType(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			final NetworkInfo info = manager.getActiveNetworkInfo();
			// Only a connected active network counts; with none, or no ConnectivityManager, the
			// result is "".
			if (info != null && info.isConnected()) {
				final String type = info.getTypeName();
				if (type != null) {
					return type;
				}
			}
		}
		return "";
	}

	@WorkerThread
	public static float getAvailableStorageGb() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The float cast comes first, so block size times block count is computed in float, not
        // int; the bytes are divided by 2^30 and rounded to two decimals, e.g. 4096-byte blocks
        // times 393216 free blocks is 1.5 GiB, returned as 1.5.
        return Math.round((float) statFs.getBlockSize() * statFs.getAvailableBlocks() / kGigaByte * 100) / 100.0f;
    }

	public static String getAvailableStorageString() {
		return getAvailableStorageGb() + "gb";
	}

	public static String getUserAgent() {
		if (userAgent != null) {
			return userAgent;
		}
		return "LorlevikSDK." + Lorlevik.getVersion();
	}

	//On JellyBeanMR1 (17) or later, WebSettings#getDefaultUserAgent can be used.
	//Not on the UIThread
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@WorkerThread
	public static void initUserAgent(final Context context) {
		// Double-checked locking on the volatile field: the outer check skips the lock once a
		// value exists, the inner one stops two threads from both setting it; a failing
		// getDefaultUserAgent stores the SDK-version fallback so it is not retried.
		if (userAgent == null) {
			synchronized (DeviceInfo.class) {
				if (userAgent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					try {
						userAgent = WebSettings.getDefaultUserAgent(context);
					} catch (final Exception e) {
						userAgent = "LorlevikSDK." + Lorlevik.getVersion();
					}
				}
			}
		}
	}

	//Less than JellyBeanMR1 (17),
	//Get the UserAgent from the WebView instance. It does not work on the other thread.
	@UiThread
	public static void initUserAgentWebView(final Context context) {
		if (userAgent == null) {
			synchronized (DeviceInfo.class) {
				if (userAgent == null) {
					try {
						// Creating a WebView needs the UI thread, hence this variant; it shares
						// the same locking and fallback as initUserAgent.
						final WebView webView = new WebView(context);
						final WebSettings webSettings = webView.getSettings();
						userAgent = webSettings.getUserAgentString();
					} catch (final Exception e) {
						userAgent = "LorlevikSDK." + Lorlevik.getVersion();
					}
				}
			}
		}
	}

	private static final int kAdCacheSizeLimit = 5 * 1024 * 1024;
	private static final float kGigaByte = 1024 * 1024 * 1024;

	public static int getMemoryCacheSize(final Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return kAdCacheSizeLimit * 6;
		}

		final int heapSize;
		// The large memory class applies only when the app asks for a large heap. The class is in
		// megabytes; an eighth of it is taken by integer division, turned into bytes and capped at
		// 30 MiB, which is also the result without an ActivityManager: 192 gives 24 MiB, while 512
		// gives 64 MiB and so the cap.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
			heapSize = activityManager.getLargeMemoryClass();
		} else {
			heapSize = activityManager.getMemoryClass();
		}
		
		// max 30MB
		return Math.min(kAdCacheSizeLimit * 6, heapSize / 8 * 1024 * 1024);
    }

	/**
	 * 画面の広告設置箇所を取得する
	 *
	 * @param context 広告設置View（を生成したContext）
	 * @param view 広告設置View
	 * @return 広告を設置するViewの手掛かりになるView
	 */
	public static View findContentView(final Context context,
									   final @Nullable View view) {
		// The Activity's content view is preferred; the given view's root is used only when
		// context is not an Activity or has no content view.
		final View normalContentView = getActivityContentView(context);
		final View rootContentView = getRootContentView(view);
		if (normalContentView == null) {
			return rootContentView;
		} else {
			return normalContentView;
		}
	}

	@Nullable
	public static View getActivityContentView(final Context context){
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			final Window window = activity.getWindow();
			final View decorView = window.getDecorView();
			return decorView.findViewById(android.R.id.content);
		}
		return null;
	}

	@Nullable
	public static View getRootContentView(@Nullable final View view) {
		if (view == null) {
			return null;
		}

		final View rootView = view.getRootView();
		if (rootView == null) {
			return null;
		}

		final View contentView = rootView.findViewById(android.R.id.content);
		if (contentView == null) {
			return rootView;
		} else {
			return contentView;
		}
	}

	public static String sha256(final String str) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException ignore) {
			return "";
		}
		// getBytes uses the platform default charset; each digest byte is written as two
		// lower-case hex digits, giving 64 characters, and an unavailable algorithm returns "".
		messageDigest.update(str.getBytes());
		final StringBuilder sb = new StringBuilder();
		for (final byte b : messageDigest.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
