/*
 * Hosts the Cocos2d-x game activity and exposes static helpers that all work through the single
 * instance stored in me, so every static call depends on onCreate having set it first. onCreate
 * sets up the attribution, analytics and ad SDKs. It builds a bottom banner and a centred
 * medium-rectangle AdView, which are attached to the layout only on their first load, and it
 * prepares the billing client. Purchases run from payment or paymentRecover through payReady, then
 * through asynchronous callbacks into paymentConsume, which saves a receipt file that
 * verifyReceiptBoby later reads back. _payState records progress across those steps. Other helpers
 * schedule local notifications, manage messaging topics and analytics events, share screenshots
 * through a FileProvider and report display sizes in density-independent points.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.belvatia.bwglib.RewardedVideo;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

// ########## ########## ########## ########## ########## ########## ##########
public class AppActivity extends Cocos2dxActivity
{
	static final String TAG = "NamekoSu";
	/**
	 * Assigned in onCreate only when the activity is the task root. Until then any static helper
	 * that dereferences it throws NullPointerException; SetUserPropertyString is the only one that
	 * checks it.
	 */
	private static AppActivity me = null;
	private static SharedPreferences getDefaultSharedPref() {
		// Reads the application's default preference file, so the uuid, prices and currency code
		// written through it survive activity recreation.
		return PreferenceManager.getDefaultSharedPreferences(me.getApplication());
	}
	// ########## ########## ##########
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Only logs the result; nothing here acts on it.
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
    }

	// ########## ########## ########## ########## ########## ########## ##########
	/**
	 * 仮想ボタン非表示.
	 */
    @Override
    protected void hideVirtualButton() {
        // On API 19 and later this replaces the decor view's system UI flags with LAYOUT_STABLE
        // alone; earlier versions keep their flags unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
	
	// ########## ########## ########## ########## ##########
	/**
	 * キー・イベント受信.
	 * @param keyCode キー・コード
	 * @param event イベント
	 * @return 処理結果
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Forwards the key to the GL surface view so the engine sees it, Back included. With no
		// surface view the event is still reported as handled (true), so the default activity
		// handling, such as finishing on Back, never runs.
		Cocos2dxGLSurfaceView surfaceview = getGLSurfaceView();
		if (surfaceview != null) {
			return surfaceview.onKeyDown(keyCode, event);
		}
		return true;
    }
    
	/**
	 * キー・イベント受信.
	 * @param keyCode キー・コード
	 * @param event イベント
	 * @return 処理結果
	 */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Mirrors onKeyDown: the surface view decides the result, otherwise the event counts as
    	// handled.
    	Cocos2dxGLSurfaceView surfaceview = getGLSurfaceView();
    	if (surfaceview != null) {
    		return surfaceview.onKeyUp(keyCode, event);
    	}
        return true;
    }
    
	// ##### ##### ##### ##### ##### ##### ##### ##### ##### ##### #####
	/** ブロッキング・ダイヤログ */
	private static void alert(final String text)
	{
		// The caller returns at once; the dialog is built and shown later on the UI thread, where
		// dialogs must be created.
		me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "<Alert> " + text);
				AlertDialog.Builder aDlg = new AlertDialog.Builder(me);
				aDlg.setMessage(text);
				// With a null listener, tapping the neutral button just dismisses the dialog.
				aDlg.setNeutralButton("", null);
				aDlg.create().show();
			}
		});
	}
	
	// ########## ########## ##########
	/**
	 * AppsFlyerイベント送信
	 * @param name 名称
	 * @param event HashMap[ key=値, ... ]
	 */
	public static void appsFlyerTrackEvent(final String name, final HashMap<String, String> event)
	{
		// The caller's HashMap is copied inside the posted task, not at call time, so changes made
		// to it after this call returns may still show up in the event.
		AppActivity.me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Map keyval = new HashMap();
				Iterator<Map.Entry<String, String>> i = event.entrySet().iterator();
				while (i.hasNext())
				{
					Map.Entry<String, String> entry = i.next();
					keyval.put(entry.getKey(), entry.getValue());
				}
				AppsFlyerLib.getInstance().trackEvent(
					AppActivity.me.getApplicationContext(),
					name, keyval);
			}
		});
	}
	
	// ########## ########## ##########
	/**
	 * SHA-256ハッシュ生成
	 */
	public static String getSHA256(String text)
	{
		// Encodes the text with the platform default charset before digesting; a null text throws
		// NullPointerException at getBytes.
		MessageDigest md = null;
		try { md = MessageDigest.getInstance("SHA-256"); }
		catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
		//
		md.update(text.getBytes());
		StringBuilder sb = new StringBuilder();
		// Appends one formatted piece for each of the 32 digest bytes that SHA-256 produces.
		for (byte num : md.digest()) { sb.append(String.format("", num)); }
		//
		return sb.toString();
	}
	
	/**
	 * SHA-512ハッシュ生成
	 */
	public static String getSHA512(String text)
	{
		MessageDigest md = null;
		try { md = MessageDigest.getInstance("SHA-512"); }
		catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
		//
		md.update(text.getBytes());
		StringBuilder sb = new StringBuilder();
		// Same loop as getSHA256, over the 64 bytes of a SHA-512 digest.
		for (byte num : md.digest()) { sb.append(String.format("", num)); }
		//
		return sb.toString();
	}
	
	// ########## ########## ##########
	/**
	 * バージョン情報
	 * @return "バージョン（ビルド番号）"
	 */
	public static String versionString()
	{
		return String.format("", "2.11.0", 767);
	}
	
	/**
	 * デバイス情報
	 */
	public static String HCUA_device()
	{
		// Joins three parts with slashes; for example, DEVICE "x1" on release "11" gives
		// android/x1/11.
		return "android/"+Build.DEVICE+"/"+Build.VERSION.RELEASE;
	}
	
	// ##### ##### ##### ##### ##### ##### ##### ##### ##### ##### #####
	static final boolean NO_AD = false;
	/** バナー広告ID */ private static final String adBannerID  = "";
	/** ミディアム矩形ID */ private static final String adMediumRectangleBannerID  = "";
	/** アプリID */ private static final String adAppID = "";
	
	/** バナー広告 */
	private static AdView adView = null;
	/** ミディアム矩形広告 */
	private static AdView rectangleAdView = null;

	/** バナー広告表示状態 */ static private boolean adViewActive = false;
	/**
	 * Turns true on the rectangle's first successful load, when its listener attaches the view;
	 * the listener checks it so the view is added only once.
	 */
	private static boolean rectangleAdViewActive = false;	//ミディアム矩形広告表示状態

	/** レイアウト （WRAP CONTENT） : android.widget.FrameLayout.LayoutParams. */
	static private final int wrapContent = android.widget.FrameLayout.LayoutParams.WRAP_CONTENT;
	
	/** TEST広告リクエスト */
	private static AdRequest build_AdRequest()
	{
		// Every ad load goes through this builder, so the test-device registrations apply to each
		// request made by adReq and rectangleAdReq.
		AdRequest.Builder builder =
			new AdRequest.Builder();
		// 広告が表示される端末を指定
		builder.addTestDevice("");
		builder.addTestDevice("");
		builder.addTestDevice("");
		return builder.build();
	}

	// ########## ########## ##########
	/** 広告リクエスト */
	public static void adReq()
	{
		// Does nothing before onCreate creates adView. showAdBanner and onResume both call it, so
		// each show and each resume triggers a fresh load.
		if (adView != null) {
			Log.d(TAG, "adReq");
			adView.loadAd(build_AdRequest());
		}
	}
	public static void rectangleAdReq()
	{
		// Same as adReq, for the medium rectangle; it is called from showRectangleAdBanner and
		// onResume.
		if (rectangleAdView != null) {
			Log.d(TAG, "rectangleAdReq");
			rectangleAdView.loadAd(build_AdRequest());
		}
	}

	// ########## ########## ##########
	/** バナー広告 非表示 */
	public static void hideAdBanner()
	{
		AppActivity.me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// INVISIBLE keeps the view's layout space and its loaded ad; showAdBanner reverses
				// this and also requests a new ad.
				if (adView != null) {
					adView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}	
	/** バナー広告 表示 */
	public static void showAdBanner() { AppActivity.me.runOnUiThread(new Runnable() { @Override public void run()
	{
		// Skipped entirely when onCreate has not yet created the banner.
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
			adReq();
		}
	}
	});}
	
	/** ミディアム矩形広告 非表示 */
	public static void hideRectangleAdBanner() { AppActivity.me.runOnUiThread(new Runnable() { @Override public void run()
	{
		// Hides without unloading, keeping the margins that showRectangleAdBanner last set.
		if (rectangleAdView != null) { rectangleAdView.setVisibility(View.INVISIBLE); }
	}
	});}	
	/** ミディアム矩形広告 表示（x, y：pt単位のオフセット） */
	public static void showRectangleAdBanner(final int x, final int y)
	{
		AppActivity.me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Negative offsets go into the right and top margins and positive ones into the
				// left and bottom margins. With density 2, x = -10 and y = 15 give left 0, right
				// 20, top 0 and bottom 30 px. Because the view is centred, a larger left margin
				// moves it right and a larger bottom margin moves it up.
				if (rectangleAdView == null) {
					return;
				}
				DisplayMetrics metrics = me.getResources().getDisplayMetrics();
				int mg_l = (int)((x > 0 ? x : 0) * metrics.density);
				int mg_r = (int)(-(x > 0 ? 0 : x) * metrics.density);
				int mg_t = (int)(-(y > 0 ? 0 : y) * metrics.density);
				int mg_b = (int)((y > 0 ? y : 0) * metrics.density);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rectangleAdView.getLayoutParams();
				// The rectangle gets layout params only when its listener attaches it on the first
				// load. Before that, this returns without showing it or requesting an ad, and the
				// first load comes from onResume's rectangleAdReq.
				if (params == null) {
					return;
				}
				params.setMargins(mg_l, mg_t, mg_r, mg_b);
				//
				rectangleAdView.setVisibility(View.VISIBLE);
				rectangleAdReq();
			}
		});
	}
	
	// ########## ########## ##########
	/** Screen size */
	public static float getScreenHeightRatio(final int heightPt)
	{
		// Pointサイズ取得
		Point pt = new Point();
		// Display height in points comes from pixels divided by density. For example, 1920 px at
		// density 3 is 640 pt, so heightPt 320 returns 0.5.
		me.getWindowManager().getDefaultDisplay().getSize(pt);
		DisplayMetrics metrics = me.getResources().getDisplayMetrics();
		int h1_pt = (int)(metrics.heightPixels / metrics.density);
		int w1_pt = (int)(metrics.widthPixels / metrics.density);
		// DensityをFloatに訂正
		float h1_pt2 = metrics.heightPixels / metrics.density;
		float w1_pt2 = metrics.widthPixels / metrics.density;
		// Divides by the float height, not the truncated int, so fractional points do not skew the
		// ratio.
		return heightPt / h1_pt2;
	}
	/** Screen full height Point */
	public static int getFullHeightInPoint()
	{
		Point pt = new Point();
		me.getWindowManager().getDefaultDisplay().getSize(pt);
		DisplayMetrics metrics = me.getResources().getDisplayMetrics();
		float h1_pt2 = metrics.heightPixels / metrics.density;
		float w1_pt2 = metrics.widthPixels / metrics.density;
		int h1_pt = (int)(metrics.heightPixels / metrics.density);
		int w1_pt = (int)(metrics.widthPixels / metrics.density);
		// Truncates toward zero; for example, 2200 px at density 2.625 is about 838.1 pt, which
		// returns 838.
		return h1_pt;
	}
	
	// ########## ########## ##########
	/** ネット接続状態 */
	public static boolean isConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)me
			.getApplicationContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, as in airplane mode, this returns false; otherwise it reports
		// whether that network is connected.
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnected();
		}
		return false;
	}

	// ########## ########## ##########
	/** クラウド・メッセージング・サブスクライブ */
	public static void cloudMesTopicOn(String topic)
	{
		// The returned task is not awaited, so this returns before the subscription takes effect
		// and any failure is not reported to the caller.
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}
	
	// ########## ########## ##########
	/** クラウド・メッセージング・アンサブスクライブ */
	public static void cloudMesTopicOff(String topic)
	{
		// Same as cloudMesTopicOn: it returns before the unsubscription completes.
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
	}
	
	// ########## ########## ##########
	/** PendingIntent生成　メッセージなしならnotificationId消し */
	private static PendingIntent getPendingIntent(String message, int notificationId)
	{
		// The id serves as both the request code and an extra. Since PendingIntent matching
		// ignores extras, each id maps to one alarm slot. FLAG_UPDATE_CURRENT replaces the extras
		// of an existing match, and cancelLocalNotification can rebuild a matching intent with a
		// null message.
		Intent intent = new Intent(me.getApplicationContext(), LocalNotificationReceiver.class);
		intent.putExtra("notification_id", notificationId);
		intent.putExtra("message", message);
		return PendingIntent.getBroadcast(me, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/** ローカルメッセージ */
	public static void showLocalNotification(String message, int delaySeconds, int notificationId)
	{
		// Scheduling again with an id already in use replaces the earlier alarm, because
		// AlarmManager.set cancels any alarm with an equal PendingIntent.
		PendingIntent bc = getPendingIntent(message, notificationId);
		// アラームセット
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(System.currentTimeMillis());
		// For example, delaySeconds 3600 targets one hour from now. A zero or negative delay gives
		// a time already past, which the alarm delivers right away.
		start.add(Calendar.SECOND, delaySeconds);
		// アラーム開始
		AlarmManager alarmMgr = (AlarmManager)me.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP can wake the device. On API 19 and later set() is inexact, so delivery may
		// come somewhat later than the target time.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), bc);
	}
	
	/** ローカルメッセージ消去 */
	public static void cancelLocalNotification(int notificationId)
	{
		PendingIntent bc = getPendingIntent(null, notificationId);
		AlarmManager alarmMgr = (AlarmManager)me.getSystemService(Context.ALARM_SERVICE);
		// Matching uses only the id, so this cancels whatever message was scheduled under it.
		alarmMgr.cancel(bc);
	}

	// ########## ########## ##########
	/** Google Analytics（User Property）送信 */
	public static void SetUserPropertyString(String value, String name)
	{
		if (me == null) { return; }
		// The parameters arrive as (value, name), but the SDK call takes them as (name, value).
		FirebaseAnalytics.getInstance(me).setUserProperty(name, value);
	}
	
	// ########## ########## ##########
	/** Google Analytics（Event）送信 */
	public static void SendFAEvent(String identifier, String strparams, String intparams, int value)
	{
		try {
		// Both parameter strings are flat lists of the form "key,value,key,value". For example,
		// "stage,forest" adds stage=forest, and intparams "score,120,extra" parses only score=120,
		// since 3/2 gives one pair and the odd trailing item is dropped. Any exception, such as a
		// null list or a non-numeric int, is swallowed before logEvent runs, so the whole event is
		// lost.
		FirebaseAnalytics inst = FirebaseAnalytics.getInstance(me);
		Bundle params = new Bundle();
		// value=-1 で送信しない
		if (0<=value) { params.putInt("value", value); }
		//
		{
			// An empty string splits to one empty item, which makes zero pairs and adds nothing.
			String[] kv = strparams.split(",");
			for (int i=0; i<kv.length/2; ++i) { params.putString(kv[i*2+0], kv[i*2+1]); }
		}
		{
			String[] kv = intparams.split(",");
			for (int i=0; i<kv.length/2; ++i) { params.putInt(kv[i*2+0], Integer.parseInt(kv[i*2+1])); }
		}
		inst.logEvent(identifier, params);
		}
		catch (Exception e) {
		}
	}
	
	// ########## ########## ##########
	/** Share screenshot */
	private static byte[] readFileToByte(String fileName) throws Exception
	{
		// Copies the file in 1 KB chunks until read returns -1. The input closes through
		// try-with-resources, and a missing file throws to the caller.
		byte buffer[] = new byte[1024];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (FileInputStream input = new FileInputStream(fileName)) {
			int len;
			for (;;) {
				len = input.read(buffer);
				if (len < 0) { break; }
				output.write(buffer, 0, len);
			}
		}
		return output.toByteArray();
	}
	
	/** Shared ExternalStorage */
	private static File FileToExternal(String fromFile)
	{
		// Writes to the public Pictures directory under one fixed name, so each call overwrites
		// the previous copy. Any failure returns null.
		final String file_name = "funghisden.jpg";
		File path = null;
		try {
			byte[] data = readFileToByte(fromFile);
			// ExternalStorage.Pictures
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File dst = new File(path, file_name);
			// mkdir creates only the last directory level.
			if (!path.exists()) { path.mkdir(); }
			FileOutputStream fos = new FileOutputStream(dst);
			fos.write(data);
			fos.close();
			return dst;
		}
		catch (Exception e) {
			Log.e("", e.getMessage());
		}
		return null;
	}
	
	/** Shared InternalStorage */
	private static Uri FileToSharing(String fromFile)
	{
		// The copy lives under the app's internal files/sharing directory. getUriForFile throws
		// IllegalArgumentException unless the provider with this authority maps that directory;
		// the catch then turns this into a null return.
		final String authority = "jp.co.belvatia.funghisden.fileprovider";
		final String shared_dir = "sharing";
		// A fixed name means each share overwrites the previous shared copy.
		final String file_name = "funghisden.jpg";
		Uri shared = null;
		try {
			// fromFile
			File src_file = new File(fromFile);
			// 共有ディレクトリ
			File dirShare = new File(me.getFilesDir(), shared_dir);
			if (!dirShare.exists()) { dirShare.mkdir(); }
			File dst_file = new File(dirShare, file_name);
			// 転送
			byte[] data = readFileToByte(fromFile);
			// The stream is closed only when the write succeeds.
			FileOutputStream fos = new FileOutputStream(dst_file);
			fos.write(data);
			fos.close();
			// contentURI
			shared = FileProvider.getUriForFile(me, authority, dst_file);
		}
		catch (Exception e) {
			Log.e("", e.getMessage());
		}
		return shared;
	}
	
	/** Share screenshot. */
	public static void sendScreenshot(final String file) { AppActivity.me.runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			// ShareImage
			Uri uri = FileToSharing(file);	if (uri == null) { return; }
			//
			Intent intent = new Intent(Intent.ACTION_SEND);
			// If the copy fails, the uri is null and the task returns above without opening a
			// chooser.
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/jpeg");
			// setDataAndType replaces the image/jpeg type set just above with the type the content
			// resolver reports for the uri.
			intent.setDataAndType(uri, me.getContentResolver().getType(uri));
			// Grants the chosen app temporary read access to the content uri, without which it
			// could not open the file.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			me.startActivity(Intent.createChooser(intent, "Select app to share"));
		}
	});}
	
	// ########## ########## ##########
	private static final String _receiptPath = "rdat.bin";
	/** 領収ファイル有無 */
	public static boolean receiptFileExists()
	{
		// The receipt file lives in the app's private files directory and is written by
		// receiptSave.
		return me.getFileStreamPath(_receiptPath).exists();
	}
	public static boolean receiptFileRemove()
	{
		// Returns false when the file was absent or could not be deleted.
		return me.getFileStreamPath(_receiptPath).delete();
	}
	
	// ########## ########## ##########
	/** JSONに出力する文字列エンコード */
	static String jsonString(String text)
	{
		// Backslashes are escaped before quotes. In the reverse order, the backslash added in
		// front of each quote would itself be doubled. For example, a"b\c becomes "a\"b\\c".
		String json = text.replace("\\", "\\\\");
		json = json.replace("\"", "\\\"");
		return "\""+json+"\"";
	}
	
	/** 領収保存　obj={data:, signature: } */
	public static void receiptSave(String data, String signature)
	{
		// Writes {"data":…,"signature":"…"} to the private receipt file, replacing any earlier
		// receipt. Write failures are swallowed, so the caller cannot tell whether the receipt was
		// saved.
		String json = "{\"data\":"+jsonString(data)+",\"signature\":\""+signature+"\"}";
		OutputStream writer = null;
		try {
			writer = me.openFileOutput(_receiptPath, Context.MODE_PRIVATE);
			writer.write(json.getBytes());
			writer.close();
		}
		catch (Exception e) {
		}
		finally {
			// Closes the stream if the write threw before the close inside the try block.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception f) {}
			}
		}
	}
	
	/** 領収読込 */
	public String receiptRead()
	{
		// Appends a newline after every line, so a non-empty result always ends with one. A
		// missing file raises FileNotFoundException, which is an IOException, so the result is an
		// empty string. This is an instance method because openFileInput needs a context; static
		// callers reach it through me.
		StringBuilder buffer = new StringBuilder();
		try {
			FileInputStream fis = openFileInput(_receiptPath);
			BufferedReader rd = new BufferedReader(new InputStreamReader(fis));
			String line;
			for (;;) {
				line = rd.readLine();
				if (line == null) { break; }
				buffer.append(line);
				buffer.append("\n");
			}
			rd.close();
			fis.close();
		} catch (IOException e_1) {}
		return buffer.toString();
	}
	
	// ########## ########## ##########
	public static String verifyReceiptPath()
	{
		return "v1/receipt/verify/iab.json";
	}
	
	/** 検証JSON */
	public static String verifyReceiptBoby()
	{
		// Returns the JSON saved by receiptSave plus a trailing newline, or an empty string when
		// no receipt exists. The full content goes to the debug log.
		String data = me.receiptRead();
		Log.d(TAG, "verifyReceiptBoby : "+data);
		return data;
	}

	// ########## ########## ##########
	/** AppsFlyer再送 */
	private static void sendAFEventPurchase(String sku)
	{
		// Skipped until a Prices query has stored a currency code. The revenue is the cached price
		// for the SKU, or 0 if that SKU was never priced.
		if (currencyCode().isEmpty()) { return; }
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_content_id", sku);
		eventValue.put("af_currency", currencyCode());
		eventValue.put("af_revenue", payPriceN(sku));
		AppsFlyerLib.getInstance().trackEvent(me.getApplicationContext(), "af_purchase", eventValue);
	}
	
	// ########## ########## ##########
	/** 消費 */
	private static void paymentConsume(String purchaseToken)
	{
		// uuid - hash
		String uuid = getDefaultSharedPref().getString("uuid", "");
		String uuid_hash = "";
		// The uuid is stored by payment before a purchase flow starts. Without one, consumption is
		// abandoned, _payState returns to 0 and no receipt is saved.
		if (uuid.isEmpty()) {
			Log.d(TAG, "paymentConsume: uuid is empty.");
			_payState = 0;
			return;
		}
		else {
			// Only the SHA-256 digest of the uuid, not the uuid itself, goes into the consume
			// parameters.
			uuid_hash = getSHA256(uuid);
		}
		// 開始
		h consumeParams =
			h.c()
				.b(uuid_hash)
				.a(purchaseToken)
				.a();

		// 完了待ち
		final i listener = new i() {
			@Override
			public void a(f billingResult, final String outToken)
			{
				// The result code here is only logged; the history query below runs whatever the
				// code is.
				int rc = billingResult.a();
				Log.d(TAG, "onConsumeResponse: " + txt_responseCode(rc) + " token=" + outToken);
				// トランザクション検索
				_billingClient.a("inapp", new m() {
					@Override
					public void a(f billingResult, List<l> purchase_history) {
						int rc = billingResult.a();
						Log.d(TAG, "onPurchaseHistoryResponse: " + txt_responseCode(rc));
						// 応答完了
						_payState = 0;
						if (rc != 0) { return; }
						if (purchase_history == null) { return; }
						// トランザクション検索
						for (l p : purchase_history) {
							// Only the entry whose b() equals the token returned by the consume
							// callback is used; the loop stops at the first match.
							if (p.b().equals(outToken) == false) { continue; }
							Log.d(TAG, "onPurchaseHistoryResponse: receiptSave...");
							//
							String data = p.c();
							String sigh = p.d();
							Log.d(TAG, "data: " + data);
							Log.d(TAG, "sigh: " + sigh);
							// Overwrites the single receipt file, so only the most recently
							// matched purchase's receipt is kept.
							AppActivity.receiptSave(data, sigh);
							// AppsFlyerへ再送
							sendAFEventPurchase(p.a());
							// 成功
							_payState = 2001;
							break;
						}
					}
				});
			}
		};
		_billingClient.a(consumeParams, listener);
		return;
	}
	
	/**
	 * Builds the client once and reuses it across calls and later activities. The return value is
	 * the client's a() result, read right after the connection call without waiting for the setup
	 * callback, which only logs.
	 */
	private static boolean payReady(Context context)
	{
		Log.d(TAG, "payReady.");
		
		// BillingClient 生成
		if (_billingClient == null) {
			Log.d(TAG, "build BillingClient...");
			_billingClient =
				b_2.a(context)
					.a()
					.a(new n() {
						// 結果
						@Override
						public void a(f billingResult, List<j> purchases)
						{
							// _payState is reset to 0 first, so a nonzero code or null list leaves
							// it there.
							int rc = billingResult.a();
							Log.d(TAG, "onPurchasesUpdated: " + txt_responseCode(rc));
							// 応答完了
							_payState = 0;
							if (rc != 0) { return; }
							if (purchases == null) { return; }
							// トランザクション
							for (j p : purchases) {
								int ps = p.b();
								// For an entry whose b() is 1, state becomes 1 until the consume
								// chain finishes. Values 2 and 0 are only logged, under the labels
								// shown in the log text.
								if (ps == 1) {
									_payState = 1;
									// 検証データー受信
									Log.d(TAG, "onPurchasesUpdated: receipt...");
									Log.d(TAG, "data: " + p.d());
									Log.d(TAG, "sigh: " + p.e());
									// 消費（非同期）
									paymentConsume(p.a());
								}
								else if (ps == 2) {
									Log.d(TAG, "onPurchasesUpdated-State: PENDING");
								}
								else if (ps == 0) {
									Log.d(TAG, "onPurchasesUpdated-State: UNSPECIFIED_STATE");
								}
								else {
									Log.d(TAG, "onPurchasesUpdated-State: ?");
								}
							}
						}
					})
					.b();
		}
		// Stops here if building the client produced nothing; otherwise payReady continues to the
		// connection check.
		if (_billingClient == null) { return false; }
		
		// Google Play へ接続
		if (_billingClient.a() == false) {
			Log.d(TAG, "BillingClient.startConnection ...");
			// Neither callback changes _payState or starts another connection attempt.
			_billingClient.a(new d() {
				// 結果
				@Override
				public void a(f billingResult) {
					int rc = billingResult.a();
					if (rc == 0) {
						Log.d(TAG, "Billing Setup OK.");
					}
					else {
						Log.d(TAG, "Billing Setup: " + txt_responseCode(rc));
					}
				}
				
				// タイムアウトなど
				@Override
				public void a() {
					Log.d(TAG, "Billing Servise Disconnected.");
				}
			});
		}
		return _billingClient.a();
	}

	// ########## ########## ##########
	/** 購入状態 */
	private static int _payState = 0;
	/**
	 * 0 means idle or finished, 1 means a query, purchase or consume is in flight, and 2001 means
	 * a consumed purchase saved its receipt. Several concurrent consumes all share this one value.
	 */
	public static int payState() { return _payState; }
	
	// ########## ########## ##########
	/** 価格表示 */
	public static String payPriceS(String sku)
	{
		// Returns an empty string until a Prices query stores this SKU's display price.
		return getDefaultSharedPref().getString(sku+"-priceS", "");
	}
	public static double payPriceN(String sku)
	{
		// The price was stored as a float of micros divided by 1e6. For example, 120000000 micros
		// was stored as 120.0, and 0 means not yet fetched.
		return getDefaultSharedPref().getFloat(sku+"-priceN", 0);
	}
	public static String currencyCode()
	{
		// Each SKU in a Prices result writes this key again, so the last one processed sets the
		// value.
		return getDefaultSharedPref().getString("currencyCode", "");
	}
	
	// ########## ########## ##########
	/** 項目リスト */
	private static final ArrayList<String> _skuList =
		new ArrayList<String>() {
			{
				// These ids are what a Prices request queries. payment can buy only a type that
				// the query returned.
				add("jp.co.belvatia.funghisden.item_a_001");
				add("jp.co.belvatia.funghisden.item_a_002");
				add("jp.co.belvatia.funghisden.item_a_003");
				add("jp.co.belvatia.funghisden.item_a_004");
				add("jp.co.belvatia.funghisden.item_a_005");
				add("jp.co.belvatia.funghisden.item_b_001");
				add("jp.co.belvatia.funghisden.item_a_007");
			}
		};
	/** 項目リスト（有効化）*/
	private static List<o> _list_skuDetails = null;
	
	/** 購入の復旧 */
	public static int paymentRecover()
	{
		// Returns 1 when billing is not ready or the query fails. Otherwise it returns 0 after
		// scanning, even when nothing needed consuming.
		Log.d(TAG, "paymentRecover...");
		_payState = 0;
		// Billing準備
		if (payReady(me) == false) { return 1; }
		// 復旧
		j.a_2 purchasesResult = _billingClient.a("inapp");
		if (purchasesResult == null) { return 1; }
		// 結果
		int rc = purchasesResult.b();
		if (rc != 0) {
			Log.d(TAG, "paymentRecover: "+txt_responseCode(rc));
			return 1;
		}
		List<j> purchases = purchasesResult.c();
		if (purchases == null) { return 1; }
		// 消費（非同期）
		for (j p : purchases) {
			// Skips entries whose b() is not 1 or whose c() is true. Each remaining token starts
			// its own asynchronous consume, and whichever finishes last sets the final _payState.
			if (p.b() != 1) { continue; }
			if (p.c()) { continue; }
			String token = p.a();
			Log.d(TAG, "paymentRecover-token:"+token);
			_payState = 1;
			paymentConsume(token);
		}
		return 0;
	}
	
	/** 支払開始　準備ができていなければ途中でInit */
	public static int payment(final String type, String uuid)
	{
		// type is either the literal "Prices", which refreshes the cached prices, or a SKU id to
		// buy. uuid is needed only for a purchase.
		Log.d(TAG, "payment type:"+type+" uuid:"+uuid);

		_payType = type;
		_payState = 0;
		// Billing準備
		if (payReady(me) == false) { return 1; }
		
		// 価格排出
		if ("Prices".equals(_payType)) {
			Log.d(TAG, "Prices..");
			// State stays at 1 until the query callback sets it back to 0, whether or not the
			// query succeeded.
			_payState = 1;
			p.a_2 params = p.c();
			params.a(_skuList).a("inapp");
			// SkuDetails が列挙される
			/*SkuDetailsResponseListener*/
			q listener = new q() {
				// クエリ結果
				@Override
				public void a(f billingResult, List<o> skuDetailsList)
				{
					_payState = 0;
					int rc = billingResult.a();
					if (rc != 0) {
						Log.d(TAG, "Prices: " + txt_responseCode(rc));
						return;
					}
					if (skuDetailsList == null) {
						Log.d(TAG, "Prices: skuDetailsList is empty.");
						return;
					}
					_list_skuDetails = skuDetailsList;
					for (o sd : _list_skuDetails) {
						Log.d(TAG, sd.toString());
						// For example, a SKU priced at 120000000 micros stores priceN 120.0
						// together with its display string and currency code; apply() writes
						// asynchronously.
						getDefaultSharedPref().edit()
							.putFloat(sd.a()+"-priceN", (sd.d()/1e6f))
							.putString(sd.a()+"-priceS", sd.c())
							.putString("currencyCode", sd.e())
							.apply();
					}
				}
			};
			_billingClient.a(params.a(), listener);
			return 0;
		}
		
		// A purchase requires an earlier successful Prices query, since _list_skuDetails is filled
		// only there; without one, or with an empty uuid, this returns 1.
		if (_list_skuDetails == null) { return 1; }
		if (uuid.isEmpty()) { return 1; }
		// Stored before the flow starts so paymentConsume can read it once the purchase arrives.
		getDefaultSharedPref().edit().putString("uuid", uuid).apply();
		// 購入開始
		for (final o details : _list_skuDetails) {
			if (details.a().equals(type) == false) { continue; }
			_payState = 1;
			// The launch runs on the UI thread after payment has already returned 0, so a failed
			// launch shows up only as _payState going back to 0.
			me.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					e flowParams =
						e.k()
							.a(details)
							.a();
					f billingResult = _billingClient.a(me, flowParams);
					int rc = billingResult.a();
					Log.d(TAG, "payment/"+type+": " + txt_responseCode(rc));
					if (rc != 0) {
						_payState = 0;
					}
				}});
			return 0;
		}
		// Reached when no cached SKU detail matches type.
		Log.d(TAG, "payment/"+type+": type not found.");
		return 1;
	}
	
	/** 支払開始テキスト */
	private static String _payType = "";
	// ########## ########## ##########
	// ########## ########## ##########
	private boolean payInit(Context context)
	{
		// Called from onCreate, so the client is built and its connection started before the first
		// payment call.
		return payReady(context);
	}
	
	// ########## ########## ##########
	static private b_2 _billingClient = null;

	// ########## ########## ########## ########## ########## ########## ##########
	/** レスポンスコード表示文字列化 */
	private static String txt_responseCode(int rc)
	{
	// Maps response codes to labels for log messages only; unlisted codes give "?".
	switch (rc) {
		case 6: return "ERROR";
		case 0: return "";
		case 1: return "USER_CANCELED";
		case 2: return "SERVICE_UNAVAILABLE";
		case 3: return "BILLING_UNAVAILABLE";
		case 4: return "ITEM_UNAVAILABLE";
		case 5: return "DEVELOPER_ERROR";
		case 7: return "ITEM_ALREADY_OWNED";
		case 8: return "ITEM_NOT_OWNED";
		case -2: return "FEATURE_NOT_SUPPORTED";
		case -1: return "SERVICE_DISCONNECTED";
		default: return "?";
	}}
	
	// ########## ########## ########## ########## ########## ########## ##########
	/** バージョン情報 "バージョン" */
	public static String appBundleVersionString()
	{
		// Hard-coded; it must match the version string passed in versionString.
		return "2.11.0";
	}

	// ##### ##### ##### ##### ##### ##### ##### ##### ##### ##### #####
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// A non-root instance returns early after this call, leaving me and every SDK setup to the
		// root activity.
		super.onCreate(savedInstanceState);
		// OnCreateは新インスタンスでも実行されます。下位が存在していれば終了。
		if (isTaskRoot() == false) { return; }
		
		// ########## ########## ########## ########## ########## ########## ##########
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// On Android 9 and later, content may extend into display cutouts on the short edges.
			final WindowManager.LayoutParams att = this.getWindow().getAttributes();
			att.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			this.getWindow().setAttributes(att);
		}
		// ########## ########## ########## ########## ########## ########## ##########
		me = this;
		// SharedPref
		Map<String, ?> map = getDefaultSharedPref().getAll();
		// me is assigned just above, before any helper that reads it runs.
		Log.d(TAG, "defaultSharedPref:");
		for (String key : map.keySet()) { Log.d(TAG,  " > " + key + ":" + map.get(key)); }
		
		// ##### ##### ##### ##### ##### ##### ##### ##### ##### ##### #####
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			// Requests storage read permission only on API 23 and below, and only when no
			// rationale is due; request code 2 identifies the request.
			if ((ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			&&  (!ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)))
			{ ActivityCompat.requestPermissions(me,
				new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 2); }
		}

		// ########## ########## ########## ########## ########## ########## ##########
		AppsFlyerLib.getInstance().init("", new AppsFlyerConversionListener()
		{
			// Every conversion and attribution callback only logs.
			public void onInstallConversionDataLoaded(Map<String, String> conversionData)
			{
				for (String attrName : conversionData.keySet())
				{
					Log.d("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
				}
			}
			public void onInstallConversionFailure(String errorMessage)
			{
				Log.d("AppsFlyer", "error getting conversion data: " + errorMessage);
			}
			public void onAppOpenAttribution(Map<String, String> conversionData)
			{
				Log.d("AppsFlyer", "DEEP LINK WORKING");
			}
			public void onAttributionFailure(String errorMessage)
			{
				Log.d("AppsFlyer", "error onAttributionFailure : " + errorMessage);
			}
		}, getApplicationContext());
		AppsFlyerLib.getInstance().startTracking(getApplication());
		
		// ########## ########## ########## ########## ########## ########## ##########
		// Get the Analytics instance
		FirebaseAnalytics.getInstance(this);
		
		// ##### ##### ##### ##### ##### ##### ##### ##### ##### ##### #####	
		MobileAds.initialize(getApplicationContext(), adAppID);//initialize the Mobile Ads SDK.
		// initialize the AppLovin SDK：
		AppLovinSdk.initializeSdk(this);
		
		// AdBanner
		adViewActive = rectangleAdViewActive = false;
		// Each AdView is created here without being attached; its listener adds it to the content
		// view on its first successful load.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adBannerID);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				// Later loads from showAdBanner or onResume fire onAdLoaded again. The flag stops
				// a second addContentView, which would throw because the view already has a
				// parent.
				if (adViewActive == false) {
					adViewActive = true;
					// 中央下
	android.widget.FrameLayout.LayoutParams p = new android.widget.FrameLayout.LayoutParams(wrapContent, wrapContent);
	// Anchors the banner at the bottom centre.
	p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					AppActivity.this.addContentView(adView, p);
				}
			}
		});
		
		// MediumRectangleAd
		rectangleAdView = new AdView(this);
		rectangleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		rectangleAdView.setAdUnitId(adMediumRectangleBannerID);
		rectangleAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				// Same single-attach guard as the banner.
				if (rectangleAdViewActive == false) {
					rectangleAdViewActive = true;
					// 中央
	android.widget.FrameLayout.LayoutParams p = new android.widget.FrameLayout.LayoutParams(wrapContent, wrapContent);
	p.gravity = Gravity.CENTER;
	// showRectangleAdBanner replaces these zero margins later through the same params object.
	p.setMargins(0, 0, 0, 0);
					AppActivity.this.addContentView(rectangleAdView, p);
				}
			}
		});
		
		// Billing Initialize
		payInit(this);
		//
		Log.d(TAG, "AppActivity onCreate finished.");
	}
	
	// フォーカスの変化状態を取得
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		View v = findViewById(android.R.id.content);
		int decorHeight = v.getHeight();
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		// 
		DisplayMetrics metrics = me.getResources().getDisplayMetrics();
		// pt
		float h0_pt = metrics.heightPixels / metrics.density;
		float w0_pt = metrics.widthPixels / metrics.density;
	}
	
	// ########## ########## ########## ########## ########## ########## ##########
	/** アプリ停止 */
	@Override public void onPause()
	{
		Log.d(TAG, "onPause...");
		// Pauses both ad views before super.onPause; the rewarded video is paused last.
		if (adView != null) { adView.pause(); }
		if (rectangleAdView != null) { rectangleAdView.pause(); }
		// IGActivityLifeCycleHandler.
		com.igaworks.IGActivityLifeCycleHandler.onPause();
		//
		super.onPause();
		//
		RewardedVideo.pauseRewardedVideo();
	}
	
	// ########## ########## ##########
	/** アプリ再開 */
	@Override public void onResume()
	{
		Log.d(TAG, "onResume...");
		// IGActivityLifeCycleHandler.
		com.igaworks.IGActivityLifeCycleHandler.onResume(this);
		//
		super.onResume();
		// Both ads reload on every resume, even while hidden. For the rectangle, this is what
		// performs its first load.
		if (adView != null) {
			adView.resume();
			adReq();
		}
		if (rectangleAdView != null) {
			rectangleAdView.resume();
			rectangleAdReq();
		}
		//
		RewardedVideo.resumeRewardedVideo();
	}

	// ########## ########## ##########
	/** アプリ終了時に呼ばれる */
	@Override public void onDestroy()
	{
		Log.d(TAG, "onDestroy...");
		if (adView != null) { adView.destroy(); }
		if (rectangleAdView != null) { rectangleAdView.destroy(); }
		// Ends the billing connection only when a() reports true. The static reference is kept, so
		// a later payReady finds it non-null and reuses this object instead of rebuilding it.
		if (_billingClient != null && _billingClient.a()) {
			_billingClient.b();
		}
		super.onDestroy();
	}
};
