/*
 * Parses one non-linear ad element into its first static, iframe and HTML resources, the raw
 * AdParameters node, a click-through URL, click-tracking URLs and tracking URLs grouped by event.
 * The lookups use getElementsByTagName, which searches every descendant, so nested elements with
 * these names are picked up too, and item(0) is null when a name has no match.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NonLinear {
    @Nullable
    public StaticResource staticResource;
    @Nullable
    public String iFrameResource;
    @Nullable
    public String htmlResource;
    /**
     * Kept as a DOM node rather than text so callers can inspect its markup; null when there is
     * none.
     */
    @Nullable
    public Node adParameters;

    /**
     * Stays null when no NonLinearClickThrough exists.
     */
    public String clickThroughUrl;
    public List<String> clickTrackings;
    public Map<String, List<String>> trackingEvents;

    private NonLinear() {
    }

    public NonLinear(Element node) {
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

        adParameters = node.getElementsByTagName("AdParameters").item(0);

        Node clickThroughNode = node.getElementsByTagName("NonLinearClickThrough").item(0);
        if (clickThroughNode != null) {
            clickThroughUrl = clickThroughNode.getTextContent();
        }

        // Created unconditionally so it is empty, not null, when there are no click-tracking
        // elements; blank entries are kept here.
        clickTrackings = new ArrayList<>();
        NodeList clickTrackingNodes = node.getElementsByTagName("NonLinearClickTracking");
        for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
            Node clickTrackingNode = clickTrackingNodes.item(i);
            clickTrackings.add(clickTrackingNode.getTextContent());
        }

        trackingEvents = new HashMap<>();
        Node trackingEventsNode = node.getElementsByTagName("TrackingEvents").item(0);
        if (trackingEventsNode != null) {
            NodeList trackingNodes = ((Element) trackingEventsNode).getElementsByTagName("Tracking");
            for (int i = 0; i < trackingNodes.getLength(); i++) {
                Element trackingElement = (Element) trackingNodes.item(i);

                String text = trackingElement.getTextContent();
                // Whitespace-only URLs are dropped before grouping, so an event whose URLs are all
                // blank gets no key.
                if (text == null || text.trim().length() == 0) {
                    continue;
                }

                String event = trackingElement.getAttribute("event");
                // Lists grow in document order; three Tracking elements with event start give
                // start mapped to three URLs.
                List<String> urlList = trackingEvents.get(event);
                if (urlList == null) {
                    urlList = new ArrayList<>();
                    trackingEvents.put(event, urlList);
                }
                urlList.add(text);
            }
        }
    }
}
