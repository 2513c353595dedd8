/*
 * Stand-in for Google Mobile Ads' AdFormat under its shrunk name a_2 (an enum cannot be a subtype,
 * so mediation.MediationConfiguration gives its format under both names).
 */
package com.google.android.gms.ads;

public enum a_2 {
    REWARDED
}
