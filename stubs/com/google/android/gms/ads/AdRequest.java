// Stand-in for Google Mobile Ads' AdRequest, with its builder.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /** The stand-in serves the same ads to every device. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
