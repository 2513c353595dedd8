/*
 * Wraps a FrameLayout banner view around an AdViewDelegate. It builds the delegate in each
 * constructor and hands it all loading, unloading and state queries. Code can construct the view
 * with ids, a size given as a string or a LorlevikAdSize, optional targeting and an optional
 * Listener. XML inflation instead reads the ids and size from styled attributes through
 * ViewAttributeHelper and passes no targeting or listener. Once the view is attached to a window,
 * it asks the delegate to attach its fragment.
 */
package jp.lorlevik.fluctsdk.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.banner.delegate.AdViewDelegate;
import jp.lorlevik.fluctsdk.banner.delegate.AndroidLogger;
import jp.lorlevik.fluctsdk.banner.delegate.ViewAttributeHelper;

public class LorlevikAdView extends FrameLayout {
    /**
     * Set on every constructor path: directly by the two programmatic constructors, and through
     * init for the three that chain from XML inflation.
     */
    @NonNull
    private AdViewDelegate delegate;

    public interface Listener {
        void onLoaded();

        void onFailedToLoad(@NonNull LorlevikErrorCode errorCode);

        void onLeftApplication();

        void onUnloaded();
    }

    public LorlevikAdView(@NonNull Context context, @NonNull String groupId, @NonNull String unitId,
                       @NonNull String adSize, @Nullable LorlevikAdRequestTargeting targeting,
                       @Nullable Listener listener) {
        super(context);
        // The string adSize is passed through unparsed; the LorlevikAdSize overload below is the
        // typed alternative.
        delegate = new AdViewDelegate(this, groupId, unitId, adSize, targeting, listener,
                new AndroidLogger(groupId, unitId));
    }

    public LorlevikAdView(@NonNull Context context, @NonNull String groupId, @NonNull String unitId,
                       @NonNull LorlevikAdSize adSize, @Nullable LorlevikAdRequestTargeting targeting,
                       @Nullable Listener listener) {
        super(context);
        delegate = new AdViewDelegate(this, groupId, unitId, adSize, targeting, listener,
                new AndroidLogger(groupId, unitId));
    }

    /* ****************************************************************************
     * initialize when created view with XML
     */
    private final ViewAttributeHelper viewHelper = new ViewAttributeHelper(R.style.Widget_Lorlevik_LorlevikAdView);

    public LorlevikAdView(@NonNull Context context) {
        // Chains down to the three-argument constructor with null attributes and defStyle 0, so
        // the helper's default widget style is applied.
        this(context, null);
    }

    public LorlevikAdView(@NonNull Context context, @Nullable  AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * XML inflation path; defStyle of 0 makes the helper fall back to the Widget_Lorlevik_LorlevikAdView
     * style.
     */
    public LorlevikAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        // super must run first, and the viewHelper field initializer runs right after it returns,
        // so viewHelper is ready when init uses it.
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so older devices must use
     * the other constructors.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LorlevikAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle,
                       int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle,
                      int defStyleRes) {
        // Attributes resolve from the XML first, then from the style the helper picks. An
        // attribute set in neither place comes back from getString as null, and that null is
        // passed on to the delegate and the logger.
        TypedArray a = viewHelper.obtainAttributes(context, attrs, R.styleable.LorlevikAdView,
                defStyle, defStyleRes);
        try {
            // Only records where attribute values came from, for layout tools on API 29 and up. It
            // does not change the values read below.
            viewHelper.saveAttributeData(this, context,
                    R.styleable.LorlevikAdView, attrs, a, defStyle, defStyleRes);
            String groupId = a.getString(R.styleable.LorlevikAdView_groupId);
            String unitId = a.getString(R.styleable.LorlevikAdView_unitId);
            String adSize = a.getString(R.styleable.LorlevikAdView_adSize);

            delegate = new AdViewDelegate(this, groupId, unitId, adSize, null, null,
                    new AndroidLogger(groupId, unitId));
        } finally {
            // Recycling in finally returns the TypedArray even if building the delegate throws,
            // and a must not be read after this.
            a.recycle();
        }
    }

    /* ****************************************************************************
     * expose
     */

    public boolean isLoaded() {
        return delegate.isLoaded();
    }

    public boolean isLoading() {
        return delegate.isLoading();
    }

    public boolean isUnloaded() {
        return delegate.isUnloaded();
    }

    /**
     * Like the state queries above, this only forwards to the delegate; the view keeps no load
     * state of its own.
     */
    public void loadAd() {
        delegate.load();
    }

    @Override
    protected void onAttachedToWindow() {
        // The framework can call this again after the view is removed and re-added, and each call
        // asks the delegate to attach again.
        super.onAttachedToWindow();
        // Run after addView(view) is completed.
        delegate.attachFragment();
    }

    public void unloadAd() {
        delegate.unload();
    }
}
