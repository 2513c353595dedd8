/*
 * Collects the text of Viewable, NotViewable and ViewUndetermined elements under a
 * viewable-impression node into three URL lists. merge combines another instance's lists into this
 * one through Utils.mergeLists and returns this.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewableImpression {
    public List<String> viewable;
    public List<String> notViewable;
    public List<String> viewUndetermined;

    private ViewableImpression() {
    }

    public ViewableImpression(Element node) {
        // Lists are created before collectTrackings runs because it appends into the list it is
        // given rather than returning a new one.
        viewable = new ArrayList<>();
        notViewable = new ArrayList<>();
        viewUndetermined = new ArrayList<>();

        collectTrackings(node, "Viewable", viewable);
        collectTrackings(node, "NotViewable", notViewable);
        collectTrackings(node, "ViewUndetermined", viewUndetermined);
    }

    /**
     * Appends each match's text in document order, searching all descendants; blank text is kept,
     * and no match leaves the list empty.
     */
    private void collectTrackings(Element node, String name, List<String> list) {
        NodeList elements = node.getElementsByTagName(name);
        for (int i = 0; i < elements.getLength(); i++) {
            Node n = elements.item(i);
            list.add(n.getTextContent());
        }
    }

    public ViewableImpression merge(ViewableImpression impression) {
        Utils<String> stringUtils = new Utils<>();
        viewable = stringUtils.mergeLists(viewable, impression.viewable);
        notViewable = stringUtils.mergeLists(notViewable, impression.notViewable);
        viewUndetermined = stringUtils.mergeLists(viewUndetermined, impression.viewUndetermined);
        return this;
    }
}
