package jp.lorlevik.fluctsdk;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which views of the app's native ad layout show which element of the ad.
 */
public class LorlevikViewBinder {

    public enum Element {
        TITLE, DESCRIPTION, MAIN_MEDIA, ICON, ADCHOICE, CTA_LABEL, PRODUCT_NAME, ADVERTISER_NAME
    }

    /** The layout's view id for each element it shows. */
    final Map<Element, Integer> elementIds = new EnumMap<>(Element.class);

    public boolean hasElement(@NonNull Element element) {
        return elementIds.get(element) != null;
    }
}
