package jp.lorlevik.fluctsdk.shared;

/**
 * Where an ad is placed: the app's group id and unit id.
 */
public class MediaId {
    private final String groupId;
    private final String unitId;

    public MediaId(String groupId, String unitId) {
        this.groupId = groupId;
        this.unitId = unitId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUnitId() {
        return unitId;
    }
}
