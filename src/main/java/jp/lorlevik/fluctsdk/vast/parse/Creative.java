/*
 * Holds one creative's identifiers and the parts assembled from it. The constructor reads only
 * UniversalAdId and a single creativeView extension, while linear, nonLinears and companions start
 * null or empty and change here only through merge, which folds another Creative into this one and
 * returns this.
 */
package jp.lorlevik.fluctsdk.vast.parse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Creative {
    @Nullable
    public UniversalAdId universalAdId;
    @Nullable
    public CreativeView creativeView;

    public Linear linear;
    public List<NonLinear> nonLinears;
    @NonNull
    public List<Companion> companions;

    /**
     * Starts as no error; nothing in this class changes it.
     */
    @NonNull
    public ErrorContainer.Code errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;

    private Creative() {
    }

    public Creative(Element node) {
        nonLinears = new ArrayList<>();
        companions = new ArrayList<>();

        Node universalAdIdNode = node.getElementsByTagName("UniversalAdId").item(0);
        if (universalAdIdNode != null) {
            universalAdId = new UniversalAdId((Element) universalAdIdNode);
        }

        Node creativeExtensionsNode = node.getElementsByTagName("CreativeExtensions").item(0);
        if (creativeExtensionsNode != null) {
            NodeList creativeExtensionNodes = ((Element) creativeExtensionsNode).getElementsByTagName("CreativeExtension");
            // A creativeView is taken only when there is exactly one CreativeExtension and it
            // passes isCreativeView; two or more extensions leave creativeView null.
            if (creativeExtensionNodes.getLength() == 1) {
                Element creativeExtensionNode = (Element) creativeExtensionNodes.item(0);
                if (CreativeView.isCreativeView(creativeExtensionNode)) {
                    creativeView = new CreativeView(creativeExtensionNode);
                }
            }
        }
    }

    public Creative merge(Creative creative) {
        if (linear == null) {
            linear = creative.linear;
        } else if (creative.linear != null) {
            linear = linear.merge(creative.linear);
        }
        // When this list is empty the other creative's list object is adopted, not copied, so both
        // creatives then share it; otherwise its items are appended.
        if (nonLinears.isEmpty()) {
            nonLinears = creative.nonLinears;
        } else {
            nonLinears.addAll(creative.nonLinears);
        }
        if (companions.isEmpty()) {
            companions = creative.companions;
        } else {
            companions.addAll(creative.companions);
        }
        return this;
    }
}
