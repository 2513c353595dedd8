package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The place in the app's native ad layout for the ad's main image or video.
 */
public class LorlevikNativeAdMediaView extends FrameLayout {

    /**
     * Only the attribute constructor is given, the one used when a layout is inflated.
     */
    public LorlevikNativeAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
