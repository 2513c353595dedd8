/*
 * Reads a creativeView tracking URL from a CreativeExtension element; isCreativeView must pass
 * first, since the constructor reads the first Tracking without a null check.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreativeView {
    public final String url;

    public CreativeView(Element node) {
        url = node.getElementsByTagName("Tracking").item(0).getTextContent();
    }

    public static boolean isCreativeView(Element node) {
        NodeList trackings = node.getElementsByTagName("Tracking");
        // Zero or several Tracking elements both reject.
        if (trackings.getLength() != 1) {
            return false;
        }
        // A Tracking without an event attribute is not a creativeView.
        Node event = trackings.item(0).getAttributes().getNamedItem("event");
        return event != null && event.getNodeValue().equals("creativeView");
    }
}
