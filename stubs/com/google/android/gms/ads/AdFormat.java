/*
 * Stand-in for Google Mobile Ads' AdFormat: the format a mediation configuration is for.
 */
package com.google.android.gms.ads;

public enum AdFormat {
    REWARDED
}
