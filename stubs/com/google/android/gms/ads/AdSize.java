/*
 * Stand-in for Google Mobile Ads' AdSize under its real name: the same type as the shrunk e_2, so
 * a size that Google Mobile Ads hands a custom event can go where e_2 is expected.
 */
package com.google.android.gms.ads;

public final class AdSize extends e_2 {
    public AdSize(int width, int height) {
        super(width, height);
    }
}
