/*
 * Builds one-line JavaScript statements that call methods on window.mraidbridge, for the caller to
 * run inside the ad WebView. Each method only concatenates its arguments into the call text and
 * keeps no state; the size converter is used only to turn pixel screen sizes into dp.
 */
package jp.lorlevik.fluctsdk.banner.mraid;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.banner.delegate.AdSizeConverter;
import jp.lorlevik.fluctsdk.banner.viewability.ViewSize;

/**
 * 各種JSにforwardするスクリプトを生成するBuilder
 */
public class MraidScriptBuilder {
    @NonNull
    private final AdSizeConverter sizeConverter;

    public MraidScriptBuilder(@NonNull AdSizeConverter sizeConverter) {
        this.sizeConverter = sizeConverter;
    }

    @NonNull
    public String readyScript() {
        return "window.mraidbridge.notifyReadyEvent();";
    }

    /**
     * Floats use Java's default formatting, so (320f, 50f) gives
     * "window.mraidbridge.setCurrentPosition(0,0,320.0,50.0);"; the x and y arguments are always
     * 0.
     */
    @NonNull
    public String currentPositionScript(float width, float height) {
        return "window.mraidbridge.setCurrentPosition(0,0,"
                + width + "," + height + ");";
    }

    /**
     * Accepts 0 to 100 inclusive; for example -1 or 101 throws IllegalArgumentException instead of
     * producing a script.
     */
    @NonNull
    public String exposureScript(int value) {
        if ((value < 0) || (value > 100)) {
            throw new IllegalArgumentException("Invalid viewability value detected.");
        }
        return "window.mraidbridge.setExposure(" + value + ");";
    }

    @NonNull
    public String stateScript(@NonNull String state) {
        // The state is placed between single quotes as given, so it reaches JavaScript as a string
        // literal.
        return "window.mraidbridge.setState('"
                + state + "');";
    }

    @NonNull
    public String envScript(@NonNull String mraidVersion, @NonNull String sdk,
                            @NonNull String sdkVersion, boolean hasCalendar, boolean hasVideo) {
        // The three strings are each wrapped in single quotes and the two flags become the
        // literals true or false, in this argument order.
        return "window.mraidbridge.setEnv("
                + "'" + mraidVersion + "'"
                + "," + "'" + sdk + "'"
                + "," + "'" + sdkVersion + "'"
                + "," + (hasCalendar ? "true" : "false")
                + "," + (hasVideo ? "true" : "false") +
                ");";
    }

    @NonNull
    public String screenSizeScript(@NonNull ViewSize viewSize) {
        return "window.mraidbridge.setScreenSize("
                + sizeConverter.pxToDp(viewSize.width) + ","
                + sizeConverter.pxToDp(viewSize.height) +
                ");";
    }

    @NonNull
    public String viewableScript(boolean isViewable) {
        return "window.mraidbridge.setIsViewable(" + (isViewable ? "true" : "false") + ");";
    }

    public String defaultPositionScript(float width, float height) {
        return "window.mraidbridge.setDefaultPosition(0,0,"
                + width + "," + height + ");";
    }

    @NonNull
    public String nativeCallCompleteScript(@NonNull String command) {
        return "window.mraidbridge.nativeCallComplete('" + command + "');";
    }

    @NonNull
    public String maxSizeScript(float width, float height) {
        return "window.mraidbridge.setMaxSize(" + width + ", " + height + ");";
    }
}
