/*
 * Checks FirstRun's install-referrer flow under Robolectric. One test registers the Play Store
 * package, its referrer service and a binder that answers with a fixed Bundle, then launches the
 * app's launcher activity. It polls until the referrer and its two timestamps reach the
 * igaworks_InstallReferrerClient preferences. The other test registers nothing, calls
 * waitForReferrer on a worker thread, and checks that the call lasts the full timeout and stores
 * nothing. Both tests read that preferences file through prefs().
 */
package com.igaworks.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.lorlevik.fluctsdk.adrequest.AdRequestTest;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * The intent action and component the referrer client binds to; the first test registers the
     * same pair in the shadow package manager and for bindService.
     */
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final ComponentName PLAY_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the Play Store's referrer service: its one call takes a Bundle and answers one. */
    private static class ReferrerService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The client writes the interface token first, and enforceInterface throws
            // SecurityException on a mismatch. The transaction code is not checked, so every call
            // gets the same answer.
            data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            Bundle answer = new Bundle();
            answer.putString("install_referrer", "utm_source=test");
            answer.putLong("install_begin_timestamp_seconds", 1700000100L);
            answer.putLong("referrer_click_timestamp_seconds", 1700000000L);
            // The reply has the AIDL layout for a Bundle result: no exception, then 1 to mark a
            // non-null Bundle, then the Bundle itself. Without the marker the Bundle would not be
            // read.
            reply.writeNoException();
            reply.writeInt(1);
            answer.writeToParcel(reply, 0);
            return true;
        }
    }

    /** Runs waitForReferrer on a worker, as the SDK must; plays the main looper once the worker waits. */
    private long waitOnWorker(int timeoutMs) throws InterruptedException {
        // The worker owns the blocking call, so this thread stays free to drive the main looper.
        Thread worker = new Thread(() -> new FirstRun().waitForReferrer(app, timeoutMs));
        long start = System.currentTimeMillis();
        worker.start();
        while (worker.isAlive()) {
            // TIMED_WAITING means the worker is blocked in its timed wait, and only then is the
            // main looper idled so work posted there can run. The loop checks again every 10 ms
            // until the worker ends.
            if (worker.getState() == Thread.State.TIMED_WAITING) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return System.currentTimeMillis() - start;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("igaworks_InstallReferrerClient", Context.MODE_PRIVATE);
    }

    @Test
    public void theAppsStartStoresReferrerAndTimesWhenTheServiceAnswers() throws Exception {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = PLAY_SERVICE.getPackageName();
        playStore.versionCode = 80837300;
        // The package, the service, the action filter and the bound binder are all needed: the
        // client resolves the service by this action and bindService hands it ReferrerService.
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(PLAY_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(PLAY_SERVICE, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(PLAY_SERVICE), PLAY_SERVICE, new ReferrerService());

        // StatePairTest shows that an invalid pair also records (0, 0), so the session start that
        // follows counts as a change.
        new StatePair(0, 0).update(); // a fresh process: no session has started yet
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity class is taken from the app's own launch intent and loaded by
        // name. setup() runs it through create, start and resume.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();

        // await polls for up to about 5 s and idles the main looper between checks, because the
        // answer arrives asynchronously.
        AdRequestTest.await(() -> prefs().contains("referrer_click_timestamp"));
        assertEquals("utm_source=test", prefs().getString("install_referrer", null));
        // The keys drop the service's "_seconds" suffix, and the values are stored unchanged.
        assertEquals(1700000100L, prefs().getLong("install_begin_timestamp", 0));
        assertEquals(1700000000L, prefs().getLong("referrer_click_timestamp", 0));
    }

    @Test
    public void withoutTheServiceTheWaiterSitsOutItsTimeout() throws Exception {
        long elapsed = waitOnWorker(300);

        // The elapsed time proves that waitForReferrer waited out the whole 300 ms when no service
        // could be bound.
        assertTrue(elapsed >= 300);
        assertTrue(prefs().getAll().isEmpty());
    }
}
