/*
 * Stand-in for Google Mobile Ads' InitializationCompleteCallback under its real name: the same
 * type as the shrunk b_2, whose methods pass to the real-named ones.
 */
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback extends b_2 {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);

    @Override
    default void a() {
        onInitializationSucceeded();
    }

    @Override
    default void a(String error) {
        onInitializationFailed(error);
    }
}
