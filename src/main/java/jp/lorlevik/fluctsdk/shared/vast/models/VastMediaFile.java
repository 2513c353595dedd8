/*
 * Reads one media file element into immutable fields: the element's text becomes the URI, and the
 * type, delivery and apiFramework attributes are kept as read. The width and height attributes are
 * parsed through a float, so a fractional size is cut to its whole part.
 */
package jp.lorlevik.fluctsdk.shared.vast.models;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;

/**
 * One MediaFile (or InteractiveCreativeFile) element. Missing attributes read as empty strings,
 * missing numbers as 0.
 */
public class VastMediaFile {
    public final String uri;
    public final String type;
    public final String delivery;
    public final String apiFramework;
    public final int width;
    public final int height;

    public VastMediaFile(Element node) {
        uri = node.getTextContent();
        type = node.getAttribute("type");
        delivery = node.getAttribute("delivery");
        apiFramework = node.getAttribute("apiFramework");
        width = toInt(node.getAttribute("width"));
        height = toInt(node.getAttribute("height"));
    }

    /**
     * A null parse result becomes 0. Otherwise intValue drops the fraction toward zero, so a
     * parsed 1280.6f gives 1280.
     */
    private static int toInt(String value) {
        Float number = Utils.tryParseFloat(value);
        return number == null ? 0 : number.intValue();
    }
}
