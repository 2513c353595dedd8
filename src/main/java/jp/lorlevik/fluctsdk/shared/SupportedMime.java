package jp.lorlevik.fluctsdk.shared;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikUtils;

/**
 * The video types the SDK's player can play, as ad requests announce them.
 */
public enum SupportedMime {
    MP4("video/mp4"),
    THREE_GPP("video/3gpp"),
    WEBM("video/webm");

    private final String mimeType;

    SupportedMime(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The types joined with commas, e.g. "video/mp4,video/3gpp,video/webm".
     */
    public static String getDlvParam() {
        List<String> types = new ArrayList<>();
        for (SupportedMime mime : values()) {
            types.add(mime.mimeType);
        }
        return LorlevikUtils.join(",", types);
    }
}
