package jp.lorlevik.fluctsdk;

import androidx.annotation.NonNull;

/**
 * The mediation platform the SDK is driven by, and that platform's version.
 */
public class MediationOption {

    /**
     * Only one platform is known; its version string is kept beside it as given.
     */
    public enum MediationPlatform {
        GOOGLE_MOBILE_ADS
    }

    @NonNull
    private final MediationPlatform platform;
    @NonNull
    private final String platformVersion;

    public MediationOption(@NonNull MediationPlatform platform, @NonNull String platformVersion) {
        this.platform = platform;
        this.platformVersion = platformVersion;
    }
}
