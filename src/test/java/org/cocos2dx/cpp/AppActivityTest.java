/*
 * Drives AppActivity under Robolectric through its launch, lifecycle, keys, ad views, receipt
 * file, analytics, push topics, local notifications, sharing and device queries. Each test begins
 * from start(), which clears the activity's static fields and the PlayStore lists. It then builds
 * and resumes a new activity and idles the main looper, so the billing connection and the ad loads
 * posted there have finished. Most checks call AppActivity's static entry points, then read the
 * effect from Robolectric shadows, the log or the content view.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.billingclient.api.PlayStore;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    ActivityController<AppActivity> controller;
    AppActivity activity;

    /** A fresh process: AppActivity's statics as the class loader leaves them, an empty store. */
    static ActivityController<AppActivity> start() throws Exception {
        // These statics would otherwise keep an earlier test's ad flags, SKU details and billing
        // client. Boolean fields get false, because Field.set with null on a primitive field
        // throws IllegalArgumentException.
        for (String name : new String[] {"adViewActive", "rectangleAdViewActive", "_list_skuDetails", "_billingClient"}) {
            Field f = AppActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        PlayStore.clear();
        new com.igaworks.install.StatePair(0, 0).update();
        // setup() runs create, start and resume. The billing readiness and the ad-loaded callbacks
        // are only posted to the main looper at this point.
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        // Without this idle the billing client would not yet be ready, and the ad views would not
        // yet be added.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /**
     * Substring match over every entry logged under the tag so far. Returns false when the tag has
     * none.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        controller = start();
        activity = controller.get();
    }

    /**
     * Returns the first AdView in the content view whose FrameLayout gravity equals the argument
     * exactly, or null. The two ad views are told apart this way: bottom-centre for the banner,
     * centre for the rectangle.
     */
    private AdView ad(int gravity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof AdView && ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity == gravity) return (AdView) v;
        }
        return null;
    }

    @Test
    public void startsAndGoesThroughItsLifecycle() {
        assertTrue(logged("AppsFlyer_4.8.13", "Initializing AppsFlyer SDK"));
        assertTrue(logged("Ads", "Mobile Ads initialized"));
        assertTrue(logged("NamekoSu", "Billing Setup OK."));
        assertTrue(logged("IGAW_QA", "session start"));
        // Both ad views were built, requested on resume and added on their first load.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The two ad views plus one other child. A count above 3 would mean an ad view was added
        // twice.
        assertEquals(3, content.getChildCount());
        // The decor view's flags must be exactly LAYOUT_STABLE, with no other bit set.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, activity.getWindow().getDecorView().getSystemUiVisibility());

        controller.pause();
        assertTrue(logged("IGAW_QA", "session end"));
        controller.resume();
        // After destroy the billing connection is ended, which the payment below relies on.
        controller.pause().stop().destroy();
        // The billing connection ended with the activity: a payment finds it not ready.
        assertEquals(1, AppActivity.payment("Prices", ""));

        // Relaunched in the same process, the new activity shows its own two ad views.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets the new activity's ad loads report, so its views are added before counting.
        shadowOf(getMainLooper()).idle();
        assertEquals(3, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void keysGoToTheGameView() {
        // Both key events must be consumed, and BACK must not finish the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertTrue(logged("Cocos2dxGLSurfaceView", "key up to the game: " + KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void bannerIsAddedBottomCentreOnceAndShownOrHidden() {
        AdView banner = ad(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        AppActivity.hideAdBanner();
        // Hiding takes effect at once, with no idle.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        AppActivity.showAdBanner();
        // Showing is only seen after an idle, because the change is posted to the main looper.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AppActivity.adReq();
        // A further request reloads the same views, so the count stays 3.
        shadowOf(getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(3, content.getChildCount());
    }

    @Test
    public void mediumRectangleTakesMarginsFromPointOffsets() {
        AdView rectangle = ad(Gravity.CENTER);
        float density = activity.getResources().getDisplayMetrics().density;
        // Offsets are in points and scaled by density. A positive x becomes leftMargin and a
        // negative y becomes topMargin. At density 2, (10, -20) gives left 20 px and top 40 px.
        AppActivity.showRectangleAdBanner(10, -20);
        // The same LayoutParams object is read again after the second call, so the test expects
        // the view's params to be updated in place.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) rectangle.getLayoutParams();
        assertEquals((int) (10 * density), p.leftMargin);
        assertEquals((int) (20 * density), p.topMargin);
        assertEquals(0, p.rightMargin);
        assertEquals(0, p.bottomMargin);
        assertEquals(View.VISIBLE, rectangle.getVisibility());
        // The signs flip, so -5 goes to rightMargin and 7 goes to bottomMargin. Changes are seen
        // without an idle.
        AppActivity.showRectangleAdBanner(-5, 7);
        assertEquals((int) (5 * density), p.rightMargin);
        assertEquals((int) (7 * density), p.bottomMargin);
        AppActivity.hideRectangleAdBanner();
        assertEquals(View.INVISIBLE, rectangle.getVisibility());
    }

    @Test
    public void receiptFileIsSavedReadAndRemoved() {
        assertFalse(AppActivity.receiptFileExists());
        // The data holds quotes and a backslash, so the saved body must escape both.
        AppActivity.receiptSave("{\"orderId\":\"a\\b\"}", "c2ln");
        assertTrue(AppActivity.receiptFileExists());
        // Each quote in the data becomes \" and the backslash becomes \\. The body is an object of
        // data and signature, followed by a newline.
        assertEquals("{\"data\":\"{\\\"orderId\\\":\\\"a\\\\b\\\"}\",\"signature\":\"c2ln\"}\n",
                AppActivity.verifyReceiptBoby());
        // The instance read and the static body read the same file.
        assertEquals(activity.receiptRead(), AppActivity.verifyReceiptBoby());
        assertEquals("v1/receipt/verify/iab.json", AppActivity.verifyReceiptPath());
        assertTrue(AppActivity.receiptFileRemove());
        assertFalse(AppActivity.receiptFileExists());
        // With no file, the body is empty rather than an error.
        assertEquals("", AppActivity.verifyReceiptBoby());
    }

    @Test
    public void analyticsGetEventsAndUserProperties() throws Exception {
        HashMap<String, String> event = new HashMap<>();
        event.put("af_level", "3");
        // Debug logging is what makes the tracked event appear in the log.
        com.appsflyer.AppsFlyerLib.getInstance().setDebugLog(true);
        AppActivity.appsFlyerTrackEvent("af_level_achieved", event);
        // The event is logged off the main looper, so idling does not help. This polls up to 50 ×
        // 100 ms = 5 s.
        for (int i = 0; i < 50 && !logged("AppsFlyer_4.8.13", "af_level_achieved"); i++) Thread.sleep(100);
        assertTrue(logged("AppsFlyer_4.8.13", "af_level_achieved"));

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        AppActivity.SetUserPropertyString("gold", "rank");
        assertEquals("gold", analytics.userProperties.get("rank"));

        int before = analytics.events.size();
        // The second argument holds name,value string pairs and the third holds name,number pairs.
        // A value of 3 is stored as "value", and -1 stores none.
        AppActivity.SendFAEvent("stage_clear", "stage,forest,mode,hard", "score,120", 3);
        AppActivity.SendFAEvent("opened", "", "", -1);
        // "many" is not a number, so the whole event is dropped. Only two of the three calls
        // count.
        AppActivity.SendFAEvent("broken", "", "score,many", -1);
        assertEquals(before + 2, analytics.events.size());
        Pair<String, Bundle> clear = analytics.events.get(before);
        assertEquals("stage_clear", clear.first);
        assertEquals("forest", clear.second.getString("stage"));
        assertEquals("hard", clear.second.getString("mode"));
        assertEquals(120, clear.second.getInt("score"));
        assertEquals(3, clear.second.getInt("value"));
        assertFalse(analytics.events.get(before + 1).second.containsKey("value"));
    }

    @Test
    public void pushTopicsAreSubscribedAndUnsubscribed() {
        AppActivity.cloudMesTopicOn("news");
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
        AppActivity.cloudMesTopicOff("news");
        assertFalse(FirebaseMessaging.getInstance().topics.contains("news"));
    }

    @Test
    public void localNotificationIsScheduledCancelledAndDelivered() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        // 60 seconds from now under notification id 7. The same id is used to cancel and to look
        // up the notification.
        AppActivity.showLocalNotification("The mushrooms grew", 60, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must be within 5 s of now plus 60 000 ms, allowing for the time between
        // reading the clock and scheduling.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60_000) < 5_000);
        AppActivity.cancelLocalNotification(7);
        assertNull(alarms.peekNextScheduledAlarm());

        AppActivity.showLocalNotification("The mushrooms grew", 60, 7);
        // Firing the alarm and idling delivers the notification, which is posted under id 7.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(7);
        assertEquals("The mushrooms grew", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification must use the first channel the manager holds.
        assertEquals(n.getChannelId(), manager.getNotificationChannels().get(0).getId());
    }

    @Test
    public void screenshotIsCopiedAndShared() throws Exception {
        File shot = new File(activity.getCacheDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // The shot is copied into files/sharing under a fixed name. Its length is checked against
        // the 3 bytes written.
        AppActivity.sendScreenshot(shot.getPath());
        File shared = new File(activity.getFilesDir(), "sharing/funghisden.jpg");
        assertEquals(3, Files.readAllBytes(shared.toPath()).length);
        // Sharing goes through a chooser that wraps a SEND intent carrying the file-provider
        // content URI and a JPEG type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://jp.co.belvatia.funghisden.fileprovider/sharing/funghisden.jpg", uri.toString());
        assertEquals("image/jpeg", send.getType());
    }

    @Test
    public void deviceAndVersionInfo() {
        // Built as "android/" + device + "/" + release version.
        assertEquals("android/" + Build.DEVICE + "/" + Build.VERSION.RELEASE, AppActivity.HCUA_device());
        assertEquals("2.11.0", AppActivity.appBundleVersionString());
        // Their formats are hidden (empty), so these are empty.
        assertEquals("", AppActivity.versionString());
        assertEquals("", AppActivity.getSHA256("abc"));
        assertEquals("", AppActivity.getSHA512("abc"));
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // Height in points is the pixel height divided by density, truncated by the int cast. At
        // 800 px and density 2 this is 400, and the ratio for 100 is 100 / 400 = 0.25.
        float heightPt = m.heightPixels / m.density;
        assertEquals((int) heightPt, AppActivity.getFullHeightInPoint());
        assertEquals(100 / heightPt, AppActivity.getScreenHeightRatio(100), 1e-6);
        assertTrue(AppActivity.isConnected());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device reports not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppActivity.isConnected());
    }
}
