package jp.lorlevik.fluctsdk;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which views of the app's native ad layout show which element of the ad. Built with
 * {@link Builder}: the layout, then the view id of each element the layout shows.
 */
public class LorlevikViewBinder {

    /**
     * Keys of elementIds; an EnumMap keeps them in declaration order.
     */
    public enum Element {
        TITLE, DESCRIPTION, MAIN_MEDIA, ICON, ADCHOICE, CTA_LABEL, PRODUCT_NAME, ADVERTISER_NAME
    }

    /** The layout's view id for each element it shows. */
    final Map<Element, Integer> elementIds = new EnumMap<>(Element.class);
    /**
     * Set only by the Builder's constructor.
     */
    @LayoutRes
    private int baseLayoutId;

    public boolean hasElement(@NonNull Element element) {
        // An element counts as shown only once setViewId gave it an id; the getters return null
        // otherwise.
        return elementIds.get(element) != null;
    }

    @LayoutRes
    public int getBaseLayoutId() {
        return baseLayoutId;
    }

    @Nullable
    public Integer getTitleId() {
        return elementIds.get(Element.TITLE);
    }

    @Nullable
    public Integer getDescriptionId() {
        return elementIds.get(Element.DESCRIPTION);
    }

    /** The id of a {@link LorlevikNativeAdMediaView}, which gets the main image or the video. */
    @Nullable
    public Integer getMainMediaLayoutId() {
        return elementIds.get(Element.MAIN_MEDIA);
    }

    /** The id of a {@link LorlevikNativeAdIconView}. */
    @Nullable
    public Integer getIconId() {
        return elementIds.get(Element.ICON);
    }

    /** The id of a {@link LorlevikNativeAdAdchoiceView}. */
    @Nullable
    public Integer getAdchoiceId() {
        return elementIds.get(Element.ADCHOICE);
    }

    /** The id of a Button. */
    @Nullable
    public Integer getCallToActionLabelId() {
        return elementIds.get(Element.CTA_LABEL);
    }

    @Nullable
    public Integer getProductNameId() {
        return elementIds.get(Element.PRODUCT_NAME);
    }

    @Nullable
    public Integer getAdvertiserNameId() {
        return elementIds.get(Element.ADVERTISER_NAME);
    }

    public static class Builder {
        /**
         * One binder per builder: build() returns this same object, not a copy.
         */
        private final LorlevikViewBinder binder = new LorlevikViewBinder();

        /**
         * @param baseLayoutId the app's layout that the ad is shown in
         */
        public Builder(@LayoutRes int baseLayoutId) {
            binder.baseLayoutId = baseLayoutId;
        }

        /**
         * The view of the layout that shows the element. Title and main media are required.
         */
        public Builder setViewId(Element element, @IdRes int viewId) {
            // Setting an element again replaces its earlier id.
            binder.elementIds.put(element, viewId);
            return this;
        }

        public LorlevikViewBinder build() {
            // Later setViewId calls on this builder still change the returned binder.
            return binder;
        }
    }
}
