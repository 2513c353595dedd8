/*
 * Parses one icon element into its placement attributes, timing, resources and click and view
 * tracking URLs in a single constructor pass. Child lookups use getElementsByTagName, which
 * searches all descendants, and the first match of each resource kind wins. Click data is read
 * only from inside the first IconClicks element, so click elements outside it are ignored.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Icon {
    public String program;
    public Float width;
    public Float height;
    public Float xPosition;
    public Float yPosition;
    public Integer durationMillis;
    public Integer offsetMillis;
    public String apiFramework;
    public Float pixelRatio;

    @Nullable
    public StaticResource staticResource;
    @Nullable
    public String iFrameResource;
    @Nullable
    public String htmlResource;

    public List<String> viewTrackings;
    public List<String> clickTrackings;
    @Nullable
    public String clickThroughUrl;

    private Icon() {
    }

    public Icon(Element node) {
        // String attributes come from getAttribute, so they are empty strings, not null, when the
        // attribute is absent.
        program = node.getAttribute("program");
        width = Utils.tryParseFloat(node.getAttribute("width"));
        height = Utils.tryParseFloat(node.getAttribute("height"));
        xPosition = Utils.tryParseFloat(node.getAttribute("xPosition"));
        yPosition = Utils.tryParseFloat(node.getAttribute("yPosition"));
        // Both timings go through Utils.timeToMilliseconds with 0 as the second argument, the same
        // call Linear uses for Duration.
        durationMillis = Utils.timeToMilliseconds(node.getAttribute("duration"), 0);
        offsetMillis = Utils.timeToMilliseconds(node.getAttribute("offset"), 0);
        apiFramework = node.getAttribute("apiFramework");
        pixelRatio = Utils.tryParseFloat(node.getAttribute("pxratio"));

        Node staticResourceNode = node.getElementsByTagName("StaticResource").item(0);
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

        // Collected from any IconViewTracking below the icon, in document order; blank text is
        // kept, unlike the tracking-event maps in Linear.
        viewTrackings = new ArrayList<>();
        NodeList viewTrackingNodeList = node.getElementsByTagName("IconViewTracking");
        if (viewTrackingNodeList.getLength() > 0) {
            for (int i = 0; i < viewTrackingNodeList.getLength(); i++) {
                Node viewTrackingNode = viewTrackingNodeList.item(i);
                viewTrackings.add(viewTrackingNode.getTextContent());
            }
        }

        // Created before the IconClicks check so it is empty rather than null when the icon has no
        // IconClicks; clickThroughUrl then stays null.
        clickTrackings = new ArrayList<>();
        Node iconClicks = node.getElementsByTagName("IconClicks").item(0);
        if (iconClicks != null) {
            Element iconClicksElement = (Element) iconClicks;
            Node iconClickThroughNode = iconClicksElement.getElementsByTagName("IconClickThrough").item(0);
            if (iconClickThroughNode != null) {
                clickThroughUrl = iconClickThroughNode.getTextContent();
            }

            NodeList iconClickTrackings = iconClicksElement.getElementsByTagName("IconClickTracking");
            for (int i = 0; i < iconClickTrackings.getLength(); i++) {
                Node iconClickTrackingNode = iconClickTrackings.item(i);
                clickTrackings.add(iconClickTrackingNode.getTextContent());
            }
        }
    }
}
