/*
 * Stand-in for Google Mobile Ads' InitializationCompleteCallback: how an adapter tells Google Mobile Ads whether it
 * initialized.
 */
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
