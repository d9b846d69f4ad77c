/*
 * Fetches TCA-formatted XML from a URL and parses it with SAX into a list of string rows.
 * listResultSet opens the stream, feeds it to a fresh TcaXmlHandler, returns the handler's rows
 * and closes the stream in every case. The handler tracks the current element as a stack of
 * slash-joined paths. itemdef elements set the row width, each resultrow allocates an array, each
 * item's id picks the slot, and value text is stored in that slot. The finished row is appended
 * when resultrow ends.
 */
package com.draleza.cfa.rhqplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Thin layer over top of TCA formatted XML., mostly for JSE requests that 
 * return result-sets
 */
public class TcaXmlHelper {

    /**
     * One factory is shared by all calls; the static block disables external entities and DTD
     * loading, and ignores errors for features the parser does not support.
     */
    private static SAXParserFactory saxFactory = SAXParserFactory.newInstance();

    static {
        // do not resolve external entities or DTDs
        try {
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ex) {
        }
    }

    /**
     * Send the query and parse the returned result-set.
     * 
     */
    public static List<String[]> listResultSet(URL serviceUrl) throws IOException, SAXException, ParserConfigurationException {
        InputStream is = serviceUrl.openStream();

        try {
            // A new parser is created for each request, so parser state is never shared between
            // calls.
            SAXParser p = saxFactory.newSAXParser();

            TcaXmlHandler handler = new TcaXmlHandler();

            p.parse(is, handler);

            return handler.getResults();
        } finally {
            is.close();
        }
    }

    /**
     * Each instance collects one document's rows and must not be reused, because results and path
     * are never reset.
     */
    public static class TcaXmlHandler extends DefaultHandler {

        private String text = null;
        /**
         * Stack of full element paths; the top is the element currently open.
         */
        private Deque<String> path = new ArrayDeque<String>();
        /**
         * Holds the id of the most recently seen itemdef. If the itemdefs have ids 0, 1 and 2,
         * each row gets length 3.
         */
        private int maxItemId = 0;
        private List<String[]> results = new ArrayList<String[]>();
        private String resultRow[] = null;
        private int saveId = 0;

        TcaXmlHandler() {
            // The empty root entry makes the first element produce "/service" rather than
            // "null/service".
            path.push("");
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            String newPath = path.peek() + "/" + qName;
            path.push(newPath);

            if (newPath.equals("/service/resultset/rowdef/itemdef")) {

                maxItemId = Integer.parseInt(attributes.getValue("id"));

            } else if (newPath.equals("/service/resultset/resultrow")) {

                // An item id greater than maxItemId would throw ArrayIndexOutOfBoundsException
                // when its value is stored.
                resultRow = new String[maxItemId + 1];

            } else if (newPath.equals("/service/resultset/resultrow/item")) {

                saveId = Integer.parseInt(attributes.getValue("id"));
            }



        }

        /**
         * SAX may deliver one text node in several chunks, so the chunks are concatenated.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (path.peek().equals("/service/resultset/resultrow/item/value")) {
                String s = new String(ch, start, length);

                if (text != null) {
                    text = text + s;
                } else {
                    text = s;
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            String oldPath = path.pop();

            if (oldPath.equals("/service/resultset/resultrow/item/value")) {
                // A slot whose item has no value element stays null.
                resultRow[saveId] = text;
            } else if (oldPath.equals("/service/resultset/resultrow")) {
                results.add(resultRow);
            }

            // Text is cleared at every end tag so one value's text cannot carry into the next.
            text = null;

        }

        public List<String[]> getResults() {
            return results;
        }
    }
}
