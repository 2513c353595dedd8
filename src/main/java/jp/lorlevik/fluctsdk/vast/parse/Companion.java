/*
 * Builds a flat model of one companion element from a DOM Element in a single constructor pass:
 * size and slot attributes, the first resource of each kind, alt text, the click-through URL,
 * click-tracking URLs and tracking URLs grouped by event. Every child lookup uses
 * getElementsByTagName, which searches all descendants in document order, so item(0) picks the
 * first match anywhere below the node and is null when none exists.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Companion {

    public Float width;
    public Float height;

    /**
     * Filled from getAttribute, which under DOM rules returns an empty string rather than null
     * when the attribute is absent.
     */
    @Nullable
    public String companionId;
    public Float assetWidth;
    public Float assetHeight;
    public Float expandedWidth;
    public Float expandedHeight;
    @Nullable
    public String apiFramework;

    @Nullable
    public String adSlotId;
    public Float pixelRatio;

    @Nullable
    public StaticResource staticResource;
    @Nullable
    public String iFrameResource;
    @Nullable
    public String htmlResource;

    @Nullable
    public Node adParameters;

    @Nullable
    public String altText;
    @Nullable
    public String clickThroughUrl;
    @NonNull
    public List<String> clickTrackings;
    @NonNull
    public Map<String, List<String>> trackingEvents;

    private Companion() {
    }

    public Companion(Element node) {
        width = Utils.tryParseFloat(node.getAttribute("width"));
        height = Utils.tryParseFloat(node.getAttribute("height"));

        companionId = node.getAttribute("id");
        assetWidth = Utils.tryParseFloat(node.getAttribute("assetWidth"));
        assetHeight = Utils.tryParseFloat(node.getAttribute("assetHeight"));
        expandedWidth = Utils.tryParseFloat(node.getAttribute("expandedWidth"));
        expandedHeight = Utils.tryParseFloat(node.getAttribute("expandedHeight"));
        apiFramework = node.getAttribute("apiFramework");

        adSlotId = node.getAttribute("adslotID");
        pixelRatio = Utils.tryParseFloat(node.getAttribute("pxratio"));

        // Only the first StaticResource is kept; any further ones below this node are ignored.
        NodeList staticResourceNodes = node.getElementsByTagName("StaticResource");
        Node staticResourceNode = staticResourceNodes.item(0);
        if (staticResourceNode != null) {
            staticResource = new StaticResource((Element) staticResourceNode);
        }

        Node iFrameResourceNode = node.getElementsByTagName("IFrameResource").item(0);
        if (iFrameResourceNode != null) {
            iFrameResource = iFrameResourceNode.getTextContent();
        }

        Node htmlResourceNode = node.getElementsByTagName("HTMLResource").item(0);
        if (htmlResourceNode != null) {
            htmlResource = htmlResourceNode.getTextContent();
        }

        // Stored as the raw DOM node, not its text, so callers can read its markup and attributes;
        // null when there is none.
        adParameters = node.getElementsByTagName("AdParameters").item(0);

        Node altTextNode = node.getElementsByTagName("AltText").item(0);
        if (altTextNode != null) {
            altText = altTextNode.getTextContent();
        }

        Node clickThroughNode = node.getElementsByTagName("CompanionClickThrough").item(0);
        if (clickThroughNode != null) {
            clickThroughUrl = clickThroughNode.getTextContent();
        }

        // Created before the loop so clickTrackings is empty rather than null when no
        // CompanionClickTracking exists; entries keep document order and blank text is not
        // filtered.
        clickTrackings = new ArrayList<>();
        NodeList clickTrackingNodes = node.getElementsByTagName("CompanionClickTracking");
        for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
            Node clickTrackingNode = clickTrackingNodes.item(i);
            clickTrackings.add(clickTrackingNode.getTextContent());
        }

        // Groups URLs by event attribute; for example two Tracking elements with event start and
        // one with event close give start mapped to two URLs and close to one, each list in
        // document order.
        trackingEvents = new HashMap<>();
        Node trackingEventsNode = node.getElementsByTagName("TrackingEvents").item(0);
        if (trackingEventsNode != null) {
            NodeList trackingNodes = ((Element) trackingEventsNode).getElementsByTagName("Tracking");
            for (int i = 0; i < trackingNodes.getLength(); i++) {
                Element trackingElement = (Element) trackingNodes.item(i);

                String text = trackingElement.getTextContent();
                // Blank or whitespace-only URLs are dropped before grouping, so they create no
                // event key.
                if (text == null || text.trim().length() == 0) {
                    continue;
                }

                String event = trackingElement.getAttribute("event");
                List<String> urls = trackingEvents.get(event);
                if (urls == null) {
                    urls = new ArrayList<>();
                    trackingEvents.put(event, urls);
                }
                urls.add(text);
            }
        }
    }
}
