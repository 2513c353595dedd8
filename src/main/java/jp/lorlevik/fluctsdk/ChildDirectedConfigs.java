package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * The child-directed treatment of a request and the content rating limit it asks for.
 */
public class ChildDirectedConfigs {
    private final boolean childDirectedTreatmentRequired;
    @Nullable
    private final MaxAdContentRating maxAdContentRating;

    /**
     * Package-private; made by LorlevikAdRequestTargeting.getChildDirectedConfigs.
     */
    ChildDirectedConfigs(boolean childDirectedTreatmentRequired, @Nullable MaxAdContentRating maxAdContentRating) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
        this.maxAdContentRating = maxAdContentRating;
    }

    /**
     * No configs means no child-directed treatment.
     */
    public static boolean isChildDirectedTreatmentRequired(@Nullable ChildDirectedConfigs configs) {
        // Null configs count the same as a request that does not ask for the treatment.
        return configs != null && configs.childDirectedTreatmentRequired;
    }

    @Nullable
    public static MaxAdContentRating getRequiredMaxAdContentRating(@Nullable ChildDirectedConfigs configs) {
        // Null configs and an unset rating both give null, meaning no limit was asked for.
        return configs == null ? null : configs.maxAdContentRating;
    }
}
