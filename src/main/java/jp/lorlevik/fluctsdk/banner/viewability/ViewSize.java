package jp.lorlevik.fluctsdk.banner.viewability;

/**
 * A width and height in px.
 */
public class ViewSize {
    public final int width;
    public final int height;

    /**
     * No checks: any ints, including 0 or negative, are kept.
     */
    public ViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
