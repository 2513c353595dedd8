/*
 * Holds a static resource's creativeType attribute and its text content, which is used as the URL.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import org.w3c.dom.Element;

public class StaticResource {
    public String creativeType;
    public String url;

    private StaticResource() {
    }

    public StaticResource(Element node) {
        creativeType = node.getAttribute("creativeType");
        url = node.getTextContent();
    }
}
