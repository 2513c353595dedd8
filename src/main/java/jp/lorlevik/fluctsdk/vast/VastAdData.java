/*
 * Collects the data parsed from one VAST response, folds in data from other responses with
 * mergeFrom, then builds VastAd objects from it. Tracking lists, the viewable impression and
 * creatives are combined, while the error code, version, extensions and description keep this
 * object's values.
 */
package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.vast.parse.Creative;
import jp.lorlevik.fluctsdk.vast.parse.ViewableImpression;

import org.w3c.dom.NodeList;

public class VastAdData {

    public @NonNull
    ErrorContainer.Code errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
    public List<String> noAdErrors = new ArrayList<>();
    public List<String> errors = new ArrayList<>();
    public List<String> impressions = new ArrayList<>();
    public float lastVersion;
    public ViewableImpression viewableImpression;
    public final List<Creative> creatives = new ArrayList<>();
    public NodeList extensions;
    public String description;

    /**
     * Mutates and returns this object so calls can be chained; the lists are replaced by
     * Utils.mergeLists results, while creatives, being final, is appended to in place.
     */
    public VastAdData mergeFrom(VastAdData other) {
        Utils utils = new Utils();
        noAdErrors = utils.mergeLists(noAdErrors, other.noAdErrors);
        errors = utils.mergeLists(errors, other.errors);
        impressions = utils.mergeLists(impressions, other.impressions);
        // A side without a viewable impression takes the other's; only when both have one is
        // ViewableImpression.merge asked to combine them.
        if (viewableImpression == null) {
            viewableImpression = other.viewableImpression;
        } else if (other.viewableImpression != null) {
            viewableImpression = viewableImpression.merge(other.viewableImpression);
        }
        if (other.creatives != null) {
            creatives.addAll(other.creatives);
        }
        return this;
    }

    /**
     * Builds one VastAd for the chosen creative; the lists are assigned, not copied, so every
     * VastAd built from this object shares the lists it held at that moment.
     */
    public VastAd toVastAd(Creative creative) {
        VastAd vastAd = new VastAd();
        vastAd.lastVersion = lastVersion;
        vastAd.errorCode = errorCode;
        vastAd.noAdErrors = noAdErrors;
        vastAd.errors = errors;
        vastAd.impressions = impressions;
        vastAd.viewableImpression = viewableImpression;
        vastAd.creative = creative;
        vastAd.extensions = extensions;
        return vastAd;
    }

    /**
     * The creative-less form sets only version, error code and the two error lists, leaving
     * impressions, viewable impression, creative and extensions unset.
     */
    public VastAd toVastAd() {
        VastAd vastAd = new VastAd();
        vastAd.lastVersion = lastVersion;
        vastAd.errorCode = errorCode;
        vastAd.noAdErrors = noAdErrors;
        vastAd.errors = errors;
        return vastAd;
    }
}
