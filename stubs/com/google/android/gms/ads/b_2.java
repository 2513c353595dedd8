// Stand-in for Google Mobile Ads' AdListener under its shrunk name b_2.
package com.google.android.gms.ads;

public abstract class b_2 {
    /** The ad has loaded. */
    public void a() {
    }
}
