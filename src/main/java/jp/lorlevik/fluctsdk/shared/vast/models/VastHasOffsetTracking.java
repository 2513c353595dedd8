package jp.lorlevik.fluctsdk.shared.vast.models;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;

/**
 * A Tracking element with an offset (progress, timeSpentViewing): its URL and when it is due, in
 * milliseconds from the start. A percentage offset is taken of the given duration.
 */
public class VastHasOffsetTracking {
    public final String url;
    public final int offsetMillis;

    public VastHasOffsetTracking(Element node, Integer durationMillis) {
        url = node.getTextContent();
        // A missing or unreadable offset, or a percentage without a duration, makes the tracking
        // due at 0 ms.
        offsetMillis = Utils.timeToMilliseconds(node.getAttribute("offset"), durationMillis, 0);
    }
}
