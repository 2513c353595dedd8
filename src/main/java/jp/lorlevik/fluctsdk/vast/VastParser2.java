package jp.lorlevik.fluctsdk.vast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastParser2 {
    /**
     * Callbacks run on the main thread, as AsyncTask delivers onPostExecute and onCancelled there.
     */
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
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlText));
        return buildDocument(parser);
    }

    public Document parse(InputStream xmlStream) throws XmlPullParserException, ParserConfigurationException, IOException {
        return parse(xmlStream, "UTF-8");
    }

    public void fetchAsync(String url, ParseListener listener) {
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

    /**
     * Builds a DOM tree from pull-parser events; names are taken without namespace prefixes, and
     * whitespace-only text is dropped.
     */
    public Document buildDocument(XmlPullParser parser) throws ParserConfigurationException, IOException, XmlPullParserException {
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Node currentNode = doc;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String localName = parser.getName();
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
                    // Each END_TAG moves back to the parent, keeping currentNode in step with the
                    // nesting of START_TAG events.
                    currentNode = currentNode.getParentNode();
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText().trim();
                    if (text.length() > 0) {
                        // setTextContent replaces the element's contents, so with mixed content
                        // only the last non-blank text run is kept.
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
        private final VastParser2 parser;
        private final ParseListener listener;
        private Throwable error;

        ParseTask(VastParser2 parser, ParseListener listener) {
            this.parser = parser;
            this.listener = listener;
        }

        @Override
        protected Document doInBackground(String... args) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(args[0]);
                conn = (HttpURLConnection)url.openConnection();
                // Each of connecting and reading is capped at 2 seconds; exceeding either throws
                // SocketTimeoutException, reported as reason 1.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                Document doc = parser.parse(conn.getInputStream());
                return doc;
            } catch (Throwable e) {
                error = e;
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
                reason = 3;
            }
            listener.failedToParse(reason, error);
        }

        @Override
        protected void onPostExecute(Document doc) {
            super.onPostExecute(doc);
            listener.parsedSuccessfully(doc);
        }
    }
}
