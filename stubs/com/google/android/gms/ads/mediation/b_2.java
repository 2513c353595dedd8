/*
 * Stand-in for Google Mobile Ads' InitializationCompleteCallback under its shrunk name b_2: how an
 * adapter tells Google Mobile Ads whether it initialized.
 */
package com.google.android.gms.ads.mediation;

public interface b_2 {
    /** onInitializationSucceeded */
    void a();

    /** onInitializationFailed */
    void a(String error);
}
