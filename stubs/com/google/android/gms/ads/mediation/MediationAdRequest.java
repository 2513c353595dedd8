/*
 * Stand-in for Google Mobile Ads' MediationAdRequest under its real name: the same type as the
 * shrunk f, so either name can be handed where the other is expected.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest extends f {
}
