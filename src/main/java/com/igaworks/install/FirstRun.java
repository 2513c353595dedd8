/*
 * Blocks a caller until the install referrer has been read or a timeout passes, and stores the
 * referrer string and its timestamps in shared preferences. waitForReferrer stores the context in
 * AppContext, starts the client connection and then waits on lock. The listener's callbacks lead
 * to handleReferrerDetails or onReferrerError, and both end in onReferrerResolved, which sets the
 * flags and lets checkComplete wake the waiter. A main-looper timer reports an unsuccessful result
 * if no service callback arrives within five seconds.
 */
package com.igaworks.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class FirstRun {
    private InstallReferrerClient referrerClient;

    /**
     * Set only when referrer details were obtained, so an error path never makes the run complete.
     */
    private boolean referrerDone;
    private boolean callbackReceived;
    /**
     * Stops a second notify and lets waitForReferrer skip waiting when the result arrived before
     * it took the lock.
     */
    private boolean complete;

    private final Object lock = new Object();


    /**
     * A successful fetch passes true, which sets both flags and wakes the waiter. An error passes
     * false, which leaves referrerDone false, so the waiter sleeps until its own timeout runs out.
     */
    void onReferrerResolved(boolean referrerResolve) {
        callbackReceived = true;
        if (referrerResolve) referrerDone = true;
        checkComplete();
    }

    private void checkComplete() {
        synchronized(lock) {
            if (!complete && callbackReceived && referrerDone) {
                lock.notifyAll();
                complete = true;
                Log.d("IGAW_QA", "FirstRun::(COMPLETE)");
            }
        }
    }

    public void waitForReferrer(Context context, int timeoutMilliSeconds) {
        Log.d("IGAW_QA", "FirstRun::(START)");
        // Must come before any callback, because the save methods read the context back from
        // AppContext.
        AppContext.setContext(context);
        connectReferrerClient(context);
        synchronized(lock) {
            try {
                // Returns on notify or after timeoutMilliSeconds; a completion before this point
                // needs no wait.
                if (!complete) lock.wait(timeoutMilliSeconds);
            } catch(InterruptedException ignored) {}
        }
    }

    /**
     * Both branches end the connection after handling, because the details are read synchronously
     * inside handleReferrerDetails.
     */
    private InstallReferrerStateListener referrerListener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            Log.d("IGAW_QA", "FirstRun::onInstallReferrerSetupFinished() CODE: " + responseCode);
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    handleReferrerDetails(referrerClient);
                    referrerClient.endConnection();
                    break;

                default:
                    onReferrerError(responseCode);
                    referrerClient.endConnection();
                    break;
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            // A dropped service connection is handled like any other error response.
            onReferrerError(InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED);
            referrerClient.endConnection();
        }
    };

    private void connectReferrerClient(Context context) {
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
        } catch (Exception e) {
            Log.e("IGAW_QA", "FirstRun::Exception", e);
        }

        referrerClient = InstallReferrerClient.newBuilder(context).build();

        try {
            referrerClient.startConnection(referrerListener);
        } catch (Exception exception) {
            Log.e("IGAW_QA", "FirstRun::Exception", exception);
            // A synchronous failure to connect is reported as code -100, because no service
            // callback is expected afterwards.
            onReferrerError(-100);
        }

        // Give up waiting for the service callback after five seconds
        Handler handler = new Handler(Looper.getMainLooper());
        // Fires once, 5000 ms later, on the main thread. It acts only if no callback has set
        // callbackReceived, and a success that arrives later can still complete the run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!callbackReceived) {
                    Log.d("IGAW_QA", "FirstRun::Install Referrer Service Callback Timeout");
                    FirstRun.this.onReferrerResolved(false);
                }
            }
        },5*1000);
    }

    private void handleReferrerDetails(InstallReferrerClient referrerClient) {
        Log.i("IGAW_QA", "FirstRun::onInstallReferrerResponseOK()");
        try {
            // Can throw RemoteException, which is reported as code -101 and so leaves the run
            // incomplete.
            ReferrerDetails details = referrerClient.getInstallReferrer();
            if (details != null) {
                Log.d("IGAW_QA", "FirstRun::Install Referrer: "+details.getInstallReferrer());
                saveInstallReferrer(details.getInstallReferrer());

                long timestamp = details.getInstallBeginTimestampSeconds();
                // A zero timestamp is not stored, so the key keeps any earlier value or stays
                // absent.
                if (timestamp != 0) {
                    saveInstallBeginTimestamp(timestamp);
                }

                long timestampClick = details.getReferrerClickTimestampSeconds();
                if (timestampClick != 0) {
                    saveReferrerClickTimestamp(timestampClick);
                }

                Log.d("IGAW_QA", "FirstRun::Install Referrer Timestamps: [" + timestampClick + "," + timestamp + "]");
            }

            // Null details count as an unsuccessful result, although callbackReceived is still
            // set.
            onReferrerResolved(details != null);

        } catch (RemoteException exception) {
            Log.e("IGAW_QA", "FirstRun::ReferrerDetails exception", exception);
            onReferrerError(-101);
        }
    }

    private void onReferrerError(int responseCode) {
        Log.e("IGAW_QA", "FirstRun::onInstallReferrerResponseError(" + responseCode + ")");
        onReferrerResolved(false);
    }


    private void saveInstallBeginTimestamp(long timestamp) {
        // Each save method writes one key to the same preferences file and uses commit, which
        // writes to disk before it returns.
        SharedPreferences sp = AppContext.getContext().getSharedPreferences("igaworks_InstallReferrerClient",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("install_begin_timestamp", timestamp);
        editor.commit();
    }

    private void saveReferrerClickTimestamp(long timestamp) {
        SharedPreferences sp = AppContext.getContext().getSharedPreferences("igaworks_InstallReferrerClient",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("referrer_click_timestamp", timestamp);
        editor.commit();
    }

    private void saveInstallReferrer(String installReferrer) {
        SharedPreferences sp = AppContext.getContext().getSharedPreferences("igaworks_InstallReferrerClient",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("install_referrer", installReferrer);
        editor.commit();

    }
}
