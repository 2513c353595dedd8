/*
 * Stand-in for Google Mobile Ads' MediationConfiguration under its shrunk name l: one of the app's
 * mediation setups for an adapter, as Google Mobile Ads hands it to initialize.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;

public interface l {
    /** getFormat */
    AdFormat a();

    /** getServerParameters */
    Bundle b();
}
