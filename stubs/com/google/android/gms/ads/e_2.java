// Stand-in for Google Mobile Ads' AdSize under its shrunk name e_2: a width and a height in dp.
package com.google.android.gms.ads;

public class e_2 {
    /** Medium rectangle, 300x250. */
    public static final e_2 e = new e_2(300, 250);
    /** Banner, 320x50. */
    public static final e_2 g = new e_2(320, 50);

    private final int width;
    private final int height;

    public e_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The height in dp. */
    public int a() {
        return height;
    }

    /** The width in dp. */
    public int b() {
        return width;
    }
}
