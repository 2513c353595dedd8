/*
 * Holds the parsed configuration flags and the creatives that passed ConfigParser's validation and
 * local-settings filtering, in their original order.
 */
package jp.lorlevik.fluctsdk.config;

import java.util.List;

public class RewardConfig {
    private final boolean ignoreLocalSettings;
    private final boolean opportunityBased;
    /**
     * The list as passed in; it is stored without copying.
     */
    private final List<NetworkInfo> creatives;

    public RewardConfig(boolean ignoreLocalSettings, boolean opportunityBased, List<NetworkInfo> creatives) {
        this.ignoreLocalSettings = ignoreLocalSettings;
        this.opportunityBased = opportunityBased;
        this.creatives = creatives;
    }

    public boolean getIgnoreLocalSettings() {
        return ignoreLocalSettings;
    }

    public List<NetworkInfo> getCreatives() {
        return creatives;
    }
}
