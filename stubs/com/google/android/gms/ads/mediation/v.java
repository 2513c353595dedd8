/*
 * Stand-in for Google Mobile Ads' MediationRewardedAdConfiguration under its shrunk name v: one
 * rewarded ad request, as an adapter sees it.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public interface v {
    /** getServerParameters */
    Bundle b();

    /** getMediationExtras */
    Bundle c();

    /** getContext */
    Context d();

    /** taggedForChildDirectedTreatment: 1 true, 0 false, -1 unspecified */
    int e();

    /** isTestRequest */
    boolean f();

    /** taggedForUnderAgeTreatment: 1 true, 0 false, -1 unspecified */
    int g();

    /** getMaxAdContentRating: "G", "PG", "T", "MA", or null */
    String h();
}
