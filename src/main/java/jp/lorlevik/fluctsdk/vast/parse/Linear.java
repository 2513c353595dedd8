/*
 * Parses a linear creative element: duration and skip offset, ad parameters, media file lists,
 * video click URLs, tracking URLs and icons. The constructor reads Duration first because both the
 * skip offset and the offset-based tracking entries are computed from durationMillis. Tracking is
 * split into two maps: plain event URLs by event name, and timeSpentViewing or progress entries as
 * VastHasOffsetTracking objects. merge folds another Linear's icons, click lists and both tracking
 * maps into this one and returns this; duration, skip settings, media files and clickThroughUrl
 * keep this instance's values.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("WeakerAccess")
public class Linear {
    /**
     * Stays 0 when Duration is absent; hasDuration and the skip logic treat 0 as no duration.
     */
    public Integer durationMillis = 0;
    // 1) <AdParameters>
    public Node adParameters;
    // 2) <VideoClicks> - <ClickThrough>
    public String clickThroughUrl;
    // 3) <VideoClicks> - <ClickTracking>
    public List<String> clickTrackings;
    // 4) <VideoClicks> - <CustomClick>
    public List<String> customClicks;
    // 5) <TrackingEvents>
    public Map<String, List<String>> trackingEvents;

    /**
     * Keyed only by timeSpentViewing or progress; those events never appear in trackingEvents.
     */
    public Map<String, List<VastHasOffsetTracking>> offsetTrackingEvents;
    /**
     * These three lists stay null when there is no MediaFiles element, and hasMediaFiles then
     * stays false.
     */
    public List<VastMediaFile> streamingMediaFiles;
    public List<VastMediaFile> mediaFiles;
    public List<VastMediaFile> vpaidMediaFiles;
    public List<Icon> icons;

    public boolean skippable = false;
    public Integer skipOffsetMillis = 0;
    public boolean hasMediaFiles = false;

    private Linear() {
    }

    public Linear(Element node) {
        Node durationNode = node.getElementsByTagName("Duration").item(0);
        if (durationNode != null) {
            durationMillis = Utils.timeToMilliseconds(durationNode.getTextContent(), 0);
        }

        String skipOffset = node.getAttribute("skipoffset");
        // The skip offset is only evaluated with a known duration; with no Duration element
        // durationMillis stays 0, so skipOffsetMillis stays 0 and skippable stays false whatever
        // skipoffset holds. skippable becomes true only when the computed offset is positive.
        if (durationMillis != 0 && skipOffset != null) {
            skipOffsetMillis = Utils.timeToMilliseconds(skipOffset, durationMillis, 0);
            if (skipOffsetMillis > 0) {
                skippable = true;
            }
        }

        adParameters = node.getElementsByTagName("AdParameters").item(0);

        Node mediaFilesNode = node.getElementsByTagName("MediaFiles").item(0);
        if (mediaFilesNode != null) {
            NodeList mediaFileNodes = ((Element) mediaFilesNode).getElementsByTagName("MediaFile");
            hasMediaFiles = mediaFileNodes.getLength() > 0;

            mediaFiles = Utils.extractMediaFiles(mediaFileNodes);
            streamingMediaFiles = Utils.extractMediaFiles(mediaFileNodes, "streaming", "/x-mpegURL");
            vpaidMediaFiles = Utils.extractVPAIDFiles(mediaFileNodes);

            // InteractiveCreativeFile is looked up anywhere under the linear node, not only under
            // MediaFiles, and its results are added after the MediaFile ones.
            NodeList interactiveCreativeFileNodes = node.getElementsByTagName("InteractiveCreativeFile");
            vpaidMediaFiles.addAll(Utils.extractVPAIDFiles(interactiveCreativeFileNodes));
        }

        // Both lists are created before the VideoClicks check so they are empty, not null, when it
        // is missing; clickThroughUrl then stays null.
        clickTrackings = new ArrayList<>();
        customClicks = new ArrayList<>();
        Node clicksNode = node.getElementsByTagName("VideoClicks").item(0);
        if (clicksNode != null) {
            Element element = (Element) clicksNode;
            Node clickThroughNode = element.getElementsByTagName("ClickThrough").item(0);
            if (clickThroughNode != null) {
                clickThroughUrl = clickThroughNode.getTextContent();
            }
            NodeList clickTrackingNodes = element.getElementsByTagName("ClickTracking");
            for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
                clickTrackings.add(clickTrackingNodes.item(i).getTextContent());
            }
            NodeList customClickNodes = element.getElementsByTagName("CustomClick");
            for (int i = 0; i < customClickNodes.getLength(); i++) {
                customClicks.add(customClickNodes.item(i).getTextContent());
            }
        }

        trackingEvents = new HashMap<>();
        offsetTrackingEvents = new HashMap<>();
        Node trackingEventsNode = node.getElementsByTagName("TrackingEvents").item(0);
        if (trackingEventsNode != null) {
            NodeList trackingNodes = ((Element) trackingEventsNode).getElementsByTagName("Tracking");
            for (int i = 0; i < trackingNodes.getLength(); i++) {
                Element trackingElement = (Element) trackingNodes.item(i);

                String text = trackingElement.getTextContent();
                // Blank or whitespace-only URLs are skipped, so they create no key in either map.
                if (text == null || text.trim().length() == 0) {
                    continue;
                }

                String event = trackingElement.getAttribute("event");
                // Time-specific events carry an offset
                if ("timeSpentViewing".equals(event) || "progress".equals(event)) {
                    // Receives durationMillis, so Duration must already be parsed at this point.
                    VastHasOffsetTracking offsetTracking = new VastHasOffsetTracking(trackingElement, durationMillis);
                    List<VastHasOffsetTracking> offsetUrlList = offsetTrackingEvents.get(event);
                    if (offsetUrlList == null) {
                        offsetUrlList = new ArrayList<>();
                        offsetTrackingEvents.put(event, offsetUrlList);
                    }
                    offsetUrlList.add(offsetTracking);
                } else {
                    // Other events group URLs by name in document order; two Tracking elements
                    // with event start give start mapped to a two-item list.
                    List<String> urlList = trackingEvents.get(event);
                    if (urlList == null) {
                        urlList = new ArrayList<>();
                        trackingEvents.put(event, urlList);
                    }
                    urlList.add(text);
                }
            }
        }

        icons = new ArrayList<>();
        Node iconsNode = node.getElementsByTagName("Icons").item(0);
        if (iconsNode != null) {
            Element iconsElement = (Element) iconsNode;
            NodeList iconNodes = iconsElement.getElementsByTagName("Icon");
            for (int i = 0; i < iconNodes.getLength(); i++) {
                Element iconElement = (Element) iconNodes.item(i);
                icons.add(new Icon(iconElement));
            }
        }
    }

    public Linear merge(Linear linear) {
        // Append the other linear's icons
        icons = new Utils<Icon>().mergeLists(icons, linear.icons);

        Utils<String> stringUtils = new Utils<>();
        clickTrackings = stringUtils.mergeLists(clickTrackings, linear.clickTrackings);
        customClicks = stringUtils.mergeLists(customClicks, linear.customClicks);

        // Loops over the other instance's keys only; keys found only here keep their lists, and
        // for keys found only there mergeLists receives null as its first list.
        for (String k : linear.trackingEvents.keySet()) {
            trackingEvents.put(k, stringUtils.mergeLists(trackingEvents.get(k), linear.trackingEvents.get(k)));
        }

        Utils<VastHasOffsetTracking> offsetUtils = new Utils<>();
        // Same rule as for trackingEvents, applied to the offset-based entries.
        for (String k : linear.offsetTrackingEvents.keySet()) {
            offsetTrackingEvents.put(k, offsetUtils.mergeLists(offsetTrackingEvents.get(k), linear.offsetTrackingEvents.get(k)));
        }
        return this;
    }

    /**
     * True when Duration parsed to a non-zero value; the constructor's skip logic uses the same
     * test.
     */
    public boolean hasDuration() {
        return durationMillis != 0;
    }
}
