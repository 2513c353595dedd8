package jp.lorlevik.fluctsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * SDK-wide values: the SDK version and the mediation platform that drives it, if any.
 */
public final class Lorlevik {
    @Nullable
    private static volatile MediationOption mediationOption;

    private Lorlevik() {
    }

    @NonNull
    public static String getVersion() {
        return "7.4.3";
    }

    /**
     * Null clears the option.
     */
    public static void setMediationOption(@Nullable MediationOption option) {
        mediationOption = option;
    }
}
