/*
 * Feeds VAST documents to VastParser and checks the resulting VastAd or error through a listener
 * that stores whichever callback fired. An inline 4.1 document with linear, icon and companion
 * creatives is the base input. wrapper() builds a 3.0 wrapper that points at a tag URI, which the
 * parser fetches and merges with the inline ad found there. The parse helper starts parsing, then
 * alternately sleeps and drains the main looper so that callbacks posted there can run. The
 * failure cases are malformed XML, a document without an Ad and an unreachable wrapper tag. A
 * final test checks the media file selector.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import jp.lorlevik.fluctsdk.shared.vast.utils.VastMediaFileSelector;
import jp.lorlevik.fluctsdk.vast.parse.Icon;
import jp.lorlevik.fluctsdk.vast.parse.Linear;
import localserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * Five MediaFile entries: three progressive non-VPAID files (a 1920x1080 mp4, a 320x480 mp4
     * and a 320x470 flv), one VPAID script and one streaming playlist. The tests expect these to
     * be split into mediaFiles, vpaidMediaFiles and streamingMediaFiles.
     */
    static final String INLINE = "<VAST version=\"4.1\"><Ad id=\"1\"><InLine>"
            + "<Error>https://collector.example/err?c=[ERRORCODE]</Error>"
            + "<Impression>https://collector.example/imp</Impression>"
            + "<ViewableImpression><Viewable>https://collector.example/viewable</Viewable></ViewableImpression>"
            + "<Creatives><Creative><UniversalAdId idRegistry=\"ad-id.org\">UAID-1</UniversalAdId>"
            + "<Linear skipoffset=\"00:00:02\"><Duration>00:00:04.500</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">https://collector.example/start</Tracking>"
            + "<Tracking event=\"complete\">https://collector.example/complete</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:01\">https://collector.example/p1</Tracking>"
            + "<Tracking event=\"progress\" offset=\"50%\">https://collector.example/p50</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>https://ads.example/lp</ClickThrough>"
            + "<ClickTracking>https://collector.example/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1920\" height=\"1080\">https://cdn.sdk-assets.example/big.mp4</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"480\">https://cdn.sdk-assets.example/small.mp4</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/x-flv\" width=\"320\" height=\"470\">https://cdn.sdk-assets.example/v.flv</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"application/javascript\" apiFramework=\"VPAID\">https://ads.example/vpaid.js</MediaFile>"
            + "<MediaFile delivery=\"streaming\" type=\"application/x-mpegURL\">https://cdn.sdk-assets.example/v.m3u8</MediaFile></MediaFiles>"
            + "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"20\" duration=\"00:00:03\"><StaticResource creativeType=\"image/png\">https://cdn.sdk-assets.example/i.png</StaticResource>"
            + "<IconClicks><IconClickThrough>https://ads.example/optout</IconClickThrough></IconClicks></Icon></Icons>"
            + "</Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">https://cdn.sdk-assets.example/endcard.png</StaticResource>"
            + "<CompanionClickThrough>https://ads.example/endcard</CompanionClickThrough>"
            + "<CompanionClickTracking>https://collector.example/endcard-click</CompanionClickTracking></Companion></CompanionAds></Creative>"
            + "</Creatives></InLine></Ad></VAST>";

    /**
     * Only the listener writes these fields. parse() stops waiting once parsed or error is set,
     * and failedAd can stay null even on failure, as it does for malformed XML.
     */
    private VastAd parsed;
    private VastAd failedAd;
    private ErrorContainer error;

    private final VastParser.Listener listener = new VastParser.Listener() {
        @Override
        public void vastParserParsedSuccessfully(VastAd vastAd) {
            parsed = vastAd;
        }

        @Override
        public void vastParserFailedToParse(VastAd vastAd, ErrorContainer errorContainer) {
            failedAd = vastAd;
            error = errorContainer;
        }
    };

    /** Parses the document and waits (a few seconds at most) for the result of any wrapper fetch. */
    private void parse(String xml) throws InterruptedException {
        VastParser parser = new VastParser();
        parser.setListener(listener);
        parser.parseVast(xml);
        // At most 100 rounds of 50 ms, about five seconds. Idling the Robolectric main looper runs
        // the callbacks posted to it, which sleeping alone would not.
        for (int i = 0; i < 100 && parsed == null && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The wrapper carries its own error, impression, start-tracking and click-tracking URLs and no
     * media, so the merged results show which URLs came from the wrapper.
     */
    static String wrapper(String adTagUri) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>" + adTagUri + "</VASTAdTagURI>"
                + "<Error>https://collector.example/wrapper-err</Error>"
                + "<Impression>https://collector.example/wrapper-imp</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">https://collector.example/wrapper-start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickTracking>https://collector.example/wrapper-click</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    @Test
    public void inlineDocumentParsesIntoVastAd() throws Exception {
        parse(INLINE);

        assertNull(error);
        assertEquals(4.1f, parsed.lastVersion, 0f);
        assertEquals(Collections.singletonList("https://collector.example/imp"), parsed.impressions);
        assertEquals(Collections.singletonList("https://collector.example/err?c=[ERRORCODE]"), parsed.errors);
        assertEquals(Collections.singletonList("https://collector.example/viewable"), parsed.viewableImpression.viewable);
        assertEquals("UAID-1", parsed.getUniversalId());

        Linear linear = parsed.creative.linear;
        // The Duration 00:00:04.500 gives 4500 ms; the skipoffset 00:00:02 gives 2000 ms, with
        // skippable true.
        assertEquals(4500, (int) linear.durationMillis);
        assertTrue(linear.skippable);
        assertEquals(2000, (int) linear.skipOffsetMillis);
        // Three of the five MediaFile entries land here, because the VPAID script and the
        // streaming playlist go to their own lists; getMediaFile() returns the first entry, the
        // 1920x1080 mp4.
        assertEquals(3, linear.mediaFiles.size());
        assertEquals("https://cdn.sdk-assets.example/big.mp4", parsed.getMediaFile().uri);
        assertEquals("https://ads.example/vpaid.js", linear.vpaidMediaFiles.get(0).uri);
        assertEquals("https://cdn.sdk-assets.example/v.m3u8", linear.streamingMediaFiles.get(0).uri);
        assertEquals("https://ads.example/lp", parsed.getVideoClickThroughUri());
        assertEquals(Collections.singletonList("https://collector.example/click"), parsed.getVideoClickTrackings());
        assertEquals(Collections.singletonList("https://collector.example/start"), parsed.getVideoTrackingEventUris("start"));
        // An event that has no Tracking entry gives an empty list, not null.
        assertEquals(Collections.emptyList(), parsed.getVideoTrackingEventUris("midpoint"));
        // Progress offsets in document order: 00:00:01 is 1000 ms, and 50% of the 4500 ms duration
        // is 2250 ms.
        assertEquals(1000, linear.offsetTrackingEvents.get("progress").get(0).offsetMillis);
        assertEquals(2250, linear.offsetTrackingEvents.get("progress").get(1).offsetMillis);

        Icon icon = linear.icons.get(0);
        // The Icon duration 00:00:03 becomes 3000 ms.
        assertEquals(3000, (int) icon.durationMillis);
        assertEquals("https://cdn.sdk-assets.example/i.png", icon.staticResource.url);
        assertEquals("https://ads.example/optout", icon.clickThroughUrl);

        // The companion is read from the second Creative, although the linear sits in the first.
        assertEquals("https://cdn.sdk-assets.example/endcard.png", parsed.getCompanionAd().staticResource.url);
        assertEquals("https://ads.example/endcard", parsed.getCompanionAd().clickThroughUrl);
        assertEquals(Collections.singletonList("https://collector.example/endcard-click"), parsed.getCompanionAd().clickTrackings);
    }

    @Test
    public void creativeExtensionTrackingWithoutEventIsNoCreativeView() throws Exception {
        // Inserts, ahead of UniversalAdId, a CreativeExtension whose Tracking has no event
        // attribute. That URL must not be taken as the creative-view URL, and the universal id
        // after it must still be read.
        parse(INLINE.replace("<Creative><UniversalAdId", "<Creative><CreativeExtensions><CreativeExtension>"
                + "<Tracking>https://collector.example/cv</Tracking></CreativeExtension></CreativeExtensions><UniversalAdId"));

        assertNull(error);
        assertNull(parsed.getExtensionCreativeViewUrl());
        assertEquals("UAID-1", parsed.getUniversalId());
    }

    @Test
    public void wrapperAdTagIsFetchedAndMergedWithItsInlineAd() throws Exception {
        // The server lives only for the fetch: parse() has already waited for the result before
        // finally stops the server, and the asserts after it use only stored fields.
        AdServer server = AdServer.start();
        try {
            server.answer("/vast/inline.xml", 200, "application/xml", INLINE);
            parse(wrapper("https://ads.example/vast/inline.xml"));
            assertEquals(1, server.requests("/vast/inline.xml").size());
        } finally {
            server.stop();
        }

        assertNull(error);
        // The version comes from the inline ad, 4.1, not from the wrapper's 3.0.
        assertEquals(4.1f, parsed.lastVersion, 0f);
        // Each merged list holds the inline ad's URLs first and the wrapper's after them.
        assertEquals(Arrays.asList("https://collector.example/imp", "https://collector.example/wrapper-imp"), parsed.impressions);
        assertEquals(Arrays.asList("https://collector.example/err?c=[ERRORCODE]", "https://collector.example/wrapper-err"), parsed.errors);
        assertEquals(Arrays.asList("https://collector.example/start", "https://collector.example/wrapper-start"),
                parsed.getVideoTrackingEventUris("start"));
        assertEquals(Arrays.asList("https://collector.example/click", "https://collector.example/wrapper-click"),
                parsed.getVideoClickTrackings());
        // Media and companion come from the inline ad alone, since the wrapper defines neither.
        assertEquals("https://cdn.sdk-assets.example/big.mp4", parsed.getMediaFile().uri);
        assertEquals("https://cdn.sdk-assets.example/endcard.png", parsed.getCompanionAd().staticResource.url);
    }

    @Test
    public void malformedXmlReportsParseError() throws Exception {
        // InLine is never closed, so the XML cannot be parsed.
        parse("<VAST version=\"3.0\"><Ad><InLine></Ad>");
        assertEquals(ErrorContainer.Code.VAST_ERROR_XML_PARSE, error.errorCode);
        assertEquals("100", error.errorCode.getValueString());
        // A parse error reaches neither callback with a VastAd.
        assertNull(failedAd);
        assertNull(parsed);
    }

    @Test
    public void documentWithoutAdReportsNoAdsWithItsErrorUrls() throws Exception {
        parse("<VAST version=\"3.0\"><Error>https://collector.example/noad</Error></VAST>");
        assertEquals(ErrorContainer.Code.VAST_ERROR_NO_ADS, error.errorCode);
        // errorCode.value is the int form of the code; the string form is checked in the previous
        // test.
        assertEquals(303, error.errorCode.value);
        assertEquals(ErrorContainer.Code.VAST_ERROR_NO_ADS, failedAd.errorCode);
        // The document's Error URLs are kept in the failed ad's noAdErrors, and the same failed ad
        // also carries the error code.
        assertEquals(Collections.singletonList("https://collector.example/noad"), failedAd.noAdErrors);
    }

    @Test
    public void unreachableWrapperTagReportsWrapperErrorWithTheWrapperErrorUrls() throws Exception {
        // No server answers for this host, so fetching the tag fails.
        parse(wrapper("https://unreachable.example/vast.xml"));
        assertEquals(ErrorContainer.Code.VAST_ERROR_WRAPPER, error.errorCode);
        // Only the wrapper's Error URL is reported, since no inline ad was read.
        assertEquals(Collections.singletonList("https://collector.example/wrapper-err"), failedAd.errors);
        assertNull(parsed);
    }

    @Test
    public void mediaFileSelectorPicksPlayableFileNearestTheScreenOrNone() throws Exception {
        parse(INLINE);
        VastMediaFileSelector selector = new VastMediaFileSelector(RuntimeEnvironment.getApplication());

        // The 320x470 flv fits the screen best but does not play; of the mp4s the small one is nearer.
        assertEquals("https://cdn.sdk-assets.example/small.mp4", parsed.getAppropriateMediaFile(selector).uri);
        // subList(2, 3) holds only the flv; with no playable file the selector returns null.
        assertNull(selector.select(parsed.creative.linear.mediaFiles.subList(2, 3)));
    }
}
