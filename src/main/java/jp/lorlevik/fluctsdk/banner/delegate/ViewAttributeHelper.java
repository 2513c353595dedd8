/*
 * Chooses which default style resource a custom view reads its XML attributes from. It applies the
 * same choice when recording attribute data for layout tools.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public class ViewAttributeHelper {
    private static final int NO_ATTR = 0;
    private final int styleResId;

    public ViewAttributeHelper(@StyleRes int styleResId) {
        this.styleResId = styleResId;
    }

    @NonNull
    public TypedArray obtainAttributes(@NonNull Context context, @Nullable AttributeSet attrs,
                                       @NonNull @StyleableRes int[] attrGroup,
                                       @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        // The caller's defStyleRes is used only when defStyleAttr is non-zero; otherwise the
        // helper's own style is used. So a view built with defStyle 0 falls back to styleResId,
        // even if it passed its own defStyleRes.
        return context.obtainStyledAttributes(attrs, attrGroup, defStyleAttr,
                defStyleAttr != NO_ATTR ? defStyleRes : styleResId);
    }

    /**
     * Enables Android Studio to show set attributes on UI designer.
     *
     * @param view
     * @param context
     * @param resId
     * @param attrs
     * @param attributes
     * @param defStyleAttr
     * @param defStyleRes
     */
    public void saveAttributeData(@NonNull View view, @NonNull Context context,
                                  @NonNull int[] resId, @Nullable AttributeSet attrs,
                                  @NonNull TypedArray attributes,
                                  @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        // saveAttributeDataForStyleable exists only from API 29, so older devices skip recording.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // Mirrors the choice in obtainAttributes, so the recorded style matches the one the values
        // were actually read from.
        if (defStyleAttr == NO_ATTR) {
            view.saveAttributeDataForStyleable(context, resId, attrs, attributes, defStyleAttr, styleResId);
        } else {
            view.saveAttributeDataForStyleable(context, resId, attrs, attributes, defStyleAttr, defStyleRes);
        }
    }
}
