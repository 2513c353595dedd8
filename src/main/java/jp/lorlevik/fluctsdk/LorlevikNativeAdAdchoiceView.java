package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view of the app's native ad layout that shows the ad's opt-out (AdChoices) icon; a tap opens
 * the opt-out page.
 */
public class LorlevikNativeAdAdchoiceView extends ImageView {

    /**
     * Only the attribute constructor is given, the one used when a layout is inflated.
     */
    public LorlevikNativeAdAdchoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
