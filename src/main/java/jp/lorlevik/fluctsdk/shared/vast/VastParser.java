/*
 * parseVast turns the text into a DOM, and parseDocument reads the root's Error URLs and its first
 * Ad, then either follows a Wrapper or finishes an InLine. For a Wrapper, it reads the trackings
 * into a VastAdData and appends that to the shared wrappers list. It then starts a ParseTask for
 * the tag URL, whose callback calls parseDocument again with the same list. For an InLine, it
 * merges the wrappers' data in, picks the linear creative and reports. Every failure goes through
 * fail, which stamps the error code on whatever data was read.
 */
package jp.lorlevik.fluctsdk.shared.vast;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.lorlevik.fluctsdk.vast.VastAdData;
import jp.lorlevik.fluctsdk.vast.parse.Companion;
import jp.lorlevik.fluctsdk.vast.parse.Creative;
import jp.lorlevik.fluctsdk.vast.parse.Linear;
import jp.lorlevik.fluctsdk.vast.parse.NonLinear;
import jp.lorlevik.fluctsdk.vast.parse.ViewableImpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a VAST document into a VastAd. The first Ad of the document is taken; a Wrapper's ad tag
 * (VASTAdTagURI) is fetched and parsed in turn until an InLine ad comes, and the wrappers'
 * trackings are merged into it. The listener hears once: on the caller's thread for a document
 * without wrappers, on the main thread after a wrapper fetch.
 */
public class VastParser {

    public interface Listener {
        void vastParserParsedSuccessfully(VastAd vastAd);

        /**
         * @param vastAd the error and impression trackings read so far (null when the document
         *               could not be read), for the caller to send the error URLs
         */
        void vastParserFailedToParse(@Nullable VastAd vastAd, ErrorContainer errorContainer);
    }

    /**
     * Read at each report; when none is set, results are dropped.
     */
    @Nullable
    private Listener listener;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void parseVast(String xml) {
        Document doc;
        try {
            doc = parse(xml);
        } catch (Exception e) {
            // Any exception from reading the text becomes error 100 with no VastAd, since no
            // tracking URL has been read yet.
            fail(null, ErrorContainer.Code.VAST_ERROR_XML_PARSE, e.toString());
            return;
        }
        // A fresh list starts the wrapper chain for this parse.
        parseDocument(doc, new ArrayList<VastAdData>());
    }

    /**
     * @param wrappers the wrappers read before this document, outermost first
     */
    private void parseDocument(Document doc, final List<VastAdData> wrappers) {
        Element vast = doc.getDocumentElement();
        // A document without any start tag builds a DOM with no root element.
        if (vast == null) {
            fail(null, ErrorContainer.Code.VAST_ERROR_XML_PARSE, "Empty document");
            return;
        }
        VastAdData data = new VastAdData();
        Float version = Utils.tryParseFloat(vast.getAttribute("version"));
        // A missing or unreadable version becomes 0; "4.0" gives 4.0.
        data.lastVersion = version == null ? 0 : version;
        // Error elements directly under the root are the no-ad URLs, kept apart from the ad's own
        // Error URLs.
        data.noAdErrors.addAll(texts(vast, "Error"));

        // child takes only the first direct match, so any later Ad elements are ignored.
        Element ad = child(vast, "Ad");
        Element inLine = ad == null ? null : child(ad, "InLine");
        Element wrapper = ad == null ? null : child(ad, "Wrapper");
        if (inLine == null && wrapper == null) {
            // Merging the wrappers in lets the caller fire the Error URLs of the whole chain.
            fail(merge(data, wrappers), ErrorContainer.Code.VAST_ERROR_NO_ADS, "No ad in the VAST document");
            return;
        }
        // Checked before InLine, so an Ad holding both is treated as a wrapper.
        if (wrapper != null) {
            readAd(data, wrapper);
            // The callback below captures this same list and passes it on, so each level appends
            // in turn, outermost first.
            wrappers.add(data);
            Element tag = child(wrapper, "VASTAdTagURI");
            // With no VASTAdTagURI the URL is null. The fetch then throws in ParseTask, and the
            // failure arrives as reason 3.
            fetchAsync(tag == null ? null : tag.getTextContent(), new ParseListener() {
                @Override
                public void parsedSuccessfully(Document doc) {
                    parseDocument(doc, wrappers);
                }

                @Override
                public void failedToParse(int reason, Throwable error) {
                    // Reason 1 maps to error 301, reason 2 to error 100, and anything else to
                    // error 300.
                    ErrorContainer.Code code = reason == 1 ? ErrorContainer.Code.VAST_ERROR_WRAPPER_TIMEOUT
                            : reason == 2 ? ErrorContainer.Code.VAST_ERROR_XML_PARSE
                            : ErrorContainer.Code.VAST_ERROR_WRAPPER;
                    // The failed level read no data of its own, so a fresh VastAdData carries only
                    // the wrappers' trackings.
                    fail(merge(new VastAdData(), wrappers), code, String.valueOf(error));
                }
            });
            // Parsing resumes later in the callback, on the main thread.
            return;
        }
        readAd(data, inLine);
        // The return value is dropped because merge changes data in place.
        merge(data, wrappers);

        // The inline's creatives come first; the first linear one takes in all the others.
        Creative main = null;
        for (Creative creative : data.creatives) {
            if (creative.linear != null) {
                main = creative;
                break;
            }
        }
        if (main == null) {
            // The data is still reported, so the caller can send its Error URLs with code 200.
            fail(data, ErrorContainer.Code.VAST_ERROR_TRAFFICKING, "No linear creative");
            return;
        }
        for (Creative creative : data.creatives) {
            // Compared by identity, so the chosen creative is never merged into itself.
            if (creative != main) {
                main.merge(creative);
            }
        }
        if (listener != null) {
            // The creative handed to toVastAd is the one that took in the others; fail uses the
            // form without a creative.
            listener.vastParserParsedSuccessfully(data.toVastAd(main));
        }
    }

    private static VastAdData merge(VastAdData data, List<VastAdData> wrappers) {
        for (VastAdData wrapper : wrappers) {
            data.mergeFrom(wrapper);
        }
        return data;
    }

    /**
     * Reads an InLine or Wrapper element into data.
     */
    private static void readAd(VastAdData data, Element ad) {
        data.errors.addAll(texts(ad, "Error"));
        data.impressions.addAll(texts(ad, "Impression"));
        Element viewableImpression = child(ad, "ViewableImpression");
        if (viewableImpression != null) {
            data.viewableImpression = new ViewableImpression(viewableImpression);
        }
        Element extensions = child(ad, "Extensions");
        if (extensions != null) {
            // Unlike child, getElementsByTagName matches at any depth below Extensions.
            data.extensions = extensions.getElementsByTagName("Extension");
        }
        Element description = child(ad, "Description");
        if (description != null) {
            data.description = description.getTextContent();
        }
        Element creatives = child(ad, "Creatives");
        // An ad without Creatives keeps its trackings but adds no creative.
        if (creatives == null) {
            return;
        }
        for (Element node : children(creatives, "Creative")) {
            Creative creative = new Creative(node);
            // Only the first Linear of each Creative is read.
            Element linear = child(node, "Linear");
            if (linear != null) {
                creative.linear = new Linear(linear);
            }
            // NonLinear and Companion elements are matched at any depth inside the Creative.
            NodeList nonLinears = node.getElementsByTagName("NonLinear");
            for (int i = 0; i < nonLinears.getLength(); i++) {
                creative.nonLinears.add(new NonLinear((Element) nonLinears.item(i)));
            }
            NodeList companions = node.getElementsByTagName("Companion");
            for (int i = 0; i < companions.getLength(); i++) {
                creative.companions.add(new Companion((Element) companions.item(i)));
            }
            data.creatives.add(creative);
        }
    }

    private void fail(@Nullable VastAdData data, ErrorContainer.Code code, String message) {
        VastAd vastAd = null;
        if (data != null) {
            // Set before toVastAd, so the error-only ad carries the code.
            data.errorCode = code;
            vastAd = data.toVastAd();
        }
        if (listener != null) {
            listener.vastParserFailedToParse(vastAd, new ErrorContainer(code, message));
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        // Walks the direct children in document order and compares names exactly, case included;
        // text nodes are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    @Nullable
    private static Element child(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static List<String> texts(Element parent, String name) {
        List<String> texts = new ArrayList<>();
        for (Element element : children(parent, name)) {
            texts.add(element.getTextContent());
        }
        return texts;
    }

    public interface ParseListener {
        void parsedSuccessfully(Document doc);

        /**
         * @param reason 1: socket timeout, 2: XML parse error, 3: other error
         * @param error The exception
         */
        void failedToParse(int reason, Throwable error);
    }

    public Document parse(String xmlText) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return the local name, so a prefixed tag still matches
        // names such as "Ad".
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlText));
        return buildDocument(parser);
    }

    public Document parse(InputStream xmlStream) throws XmlPullParserException, ParserConfigurationException, IOException {
        return parse(xmlStream, "UTF-8");
    }

    public void fetchAsync(String url, ParseListener listener) {
        // The task holds this parser so it can read the response through parse(InputStream) on the
        // worker thread.
        ParseTask task = new ParseTask(this, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public Document parse(InputStream xmlStream, String charsetName) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(xmlStream, charsetName);
        return buildDocument(parser);
    }

    public Document buildDocument(XmlPullParser parser) throws ParserConfigurationException, IOException, XmlPullParserException {
        // Builds the DOM by hand from pull events: a start tag appends an element and descends
        // into it, and an end tag climbs back up.
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Node currentNode = doc;
        int eventType;
        // next() reports CDATA content as TEXT too, so a URL wrapped in CDATA ends up as text
        // content.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String localName = parser.getName();
                    // The element gets the local name only; namespaces are not kept in the DOM.
                    Element element = doc.createElement(localName);
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        String name = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        element.setAttribute(name, value);
                    }
                    currentNode.appendChild(element);
                    currentNode = element;
                    break;

                case XmlPullParser.END_TAG:
                    currentNode = currentNode.getParentNode();
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText().trim();
                    // Skipping blank text between tags keeps child elements in place, because
                    // setTextContent replaces all of a node's children.
                    if (text.length() > 0) {
                        currentNode.setTextContent(text);
                    }
                    break;

                default:
                    break;
            }
        }
        doc.normalizeDocument();
        return doc;
    }

    private static class ParseTask extends AsyncTask<String, Integer, Document> {
        private final VastParser parser;
        private final ParseListener listener;
        private Throwable error;

        ParseTask(VastParser parser, ParseListener listener) {
            this.parser = parser;
            this.listener = listener;
        }

        @Override
        protected Document doInBackground(String... args) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(args[0]);
                conn = (HttpURLConnection)url.openConnection();
                // Connecting and each read may take up to 2 seconds. A timeout is reported as
                // reason 1.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                // HttpURLConnection follows redirects only within the same protocol, so not from
                // http to https.
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                return parser.parse(conn.getInputStream());
            } catch (Throwable e) {
                error = e;
                // Cancelling routes the end of the task to onCancelled, on the main thread,
                // instead of onPostExecute.
                cancel(true);
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            int reason;
            if (error instanceof SocketTimeoutException) {
                reason = 1;
            } else if (error instanceof XmlPullParserException) {
                reason = 2;
            } else {
                // Any other failure, such as a malformed URL or an HTTP error status, falls to
                // reason 3.
                reason = 3;
            }
            listener.failedToParse(reason, error);
        }

        @Override
        protected void onPostExecute(Document doc) {
            super.onPostExecute(doc);
            // Runs on the main thread, so the next parseDocument level and the listener's call
            // happen there.
            listener.parsedSuccessfully(doc);
        }
    }
}
