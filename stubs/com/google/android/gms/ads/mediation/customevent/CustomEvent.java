/*
 * Stand-in for Google Mobile Ads' CustomEvent: the lifecycle that Google Mobile Ads passes on to
 * a custom event from the ad view or activity that holds it.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
