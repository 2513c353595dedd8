// Stand-in for Google Mobile Ads' AdRequest under its shrunk name d_2, with its builder d_2.a_2.
package com.google.android.gms.ads;

public class d_2 {
    public static class a_2 {
        /** Adds a test device; the stand-in serves the same ads to every device. */
        public a_2 b(String deviceId) {
            return this;
        }

        /** Builds the request. */
        public d_2 a() {
            return new d_2();
        }
    }
}
