/*
 * Copies a universal ad id element's idRegistry and idValue attributes and its text content;
 * absent attributes become empty strings under DOM getAttribute.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import org.w3c.dom.Element;

public class UniversalAdId {
    public String idRegistry;
    public String idValue;
    public String idText;

    private UniversalAdId() {
    }

    public UniversalAdId(Element node) {
        idRegistry = node.getAttribute("idRegistry");
        idValue = node.getAttribute("idValue");
        idText = node.getTextContent();
    }
}
