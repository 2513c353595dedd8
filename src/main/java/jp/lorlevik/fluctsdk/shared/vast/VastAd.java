package jp.lorlevik.fluctsdk.shared.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;
import jp.lorlevik.fluctsdk.shared.vast.utils.VastMediaFileSelector;
import jp.lorlevik.fluctsdk.vast.parse.Companion;
import jp.lorlevik.fluctsdk.vast.parse.Creative;
import jp.lorlevik.fluctsdk.vast.parse.Linear;
import jp.lorlevik.fluctsdk.vast.parse.ViewableImpression;

import org.w3c.dom.NodeList;

/**
 * One parsed VAST ad (filled by vast.VastAdData), its wrappers merged in. A parsed ad always has a
 * creative with a linear; an error-only ad (handed with a parse failure) has none.
 */
public class VastAd {
    public float lastVersion;
    @NonNull
    public ErrorContainer.Code errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
    public List<String> noAdErrors;
    public List<String> errors;
    public List<String> impressions;
    @Nullable
    public ViewableImpression viewableImpression;
    public Creative creative;
    @Nullable
    public NodeList extensions;

    private Linear linear() {
        // Assumes creative is set; without one, every getter that goes through here throws
        // NullPointerException.
        return creative.linear;
    }

    /**
     * The first playable (progressive, non-VPAID) media file, or null.
     */
    @Nullable
    public VastMediaFile getMediaFile() {
        List<VastMediaFile> files = linear().mediaFiles;
        // The first entry is returned as is, with no check of its type here.
        return files == null || files.isEmpty() ? null : files.get(0);
    }

    /**
     * The media file that the selector finds best for this device, or null when none fits.
     */
    @Nullable
    public VastMediaFile getAppropriateMediaFile(VastMediaFileSelector selector) {
        List<VastMediaFile> files = linear().mediaFiles;
        // An empty list is still passed on; VastMediaFileSelector then returns null.
        return files == null ? null : selector.select(files);
    }

    @Nullable
    public Companion getCompanionAd() {
        // Only the first companion is given; any others stay unread here.
        return creative.companions.isEmpty() ? null : creative.companions.get(0);
    }

    @Nullable
    public String getVideoClickThroughUri() {
        return linear().clickThroughUrl;
    }

    public List<String> getVideoClickTrackings() {
        return linear().clickTrackings;
    }

    /**
     * The UniversalAdId's text (VAST 4.1), else its idValue attribute (4.0); null without one.
     */
    @Nullable
    public String getUniversalId() {
        if (creative.universalAdId == null) {
            return null;
        }
        String id = creative.universalAdId.idText;
        // An empty idText falls back to idValue, which may itself be empty.
        return id.isEmpty() ? creative.universalAdId.idValue : id;
    }

    /**
     * The creativeView tracking URL of the creative's extension, or null.
     */
    @Nullable
    public String getExtensionCreativeViewUrl() {
        return creative.creativeView == null ? null : creative.creativeView.url;
    }

    /**
     * The linear's tracking URLs for a VAST event ("start", "firstQuartile", ...); empty when it
     * has none.
     */
    @NonNull
    public List<String> getVideoTrackingEventUris(String event) {
        List<String> urls = linear().trackingEvents.get(event);
        // The event name must match the map key exactly.
        return urls == null ? Collections.<String>emptyList() : urls;
    }
}
