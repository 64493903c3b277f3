/*
 * Downloads a station listing page, repairs its HTML into a W3C DOM, and walks the cells of its
 * first table to build Station objects. loadStations drives the flow: fetchPage supplies raw
 * bytes, parseDocument builds the Document, and getText pulls cell text. Entries are recognized by
 * a cell's position after a marker cell, so parsing depends on the page's cell order.
 */
package it.gp.radiosound.feed;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.scrape.model.Station;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StationParser {

    /**
     * Tag names used to descend from html to body to the first table, then to every td in that
     * table in document order.
     */
    private static String htmlTag = "html";
    private static String bodyTag = "body";
    private static String tableTag = "table";
    private static String cellTag = "td";

    public StationParser() {
    }

    /**
     * HtmlCleaner accepts malformed markup, so the bytes need not be valid XML; any failure is
     * logged and yields null, which makes loadStations fail inside its own catch.
     */
    public Document parseDocument(byte[] data) {

        try {
            HtmlCleaner parser = new HtmlCleaner();
            CleanerProperties properties = parser.getProperties();
            TagNode fragment = parser.clean(new ByteArrayInputStream(data));
            return new DomSerializer(properties, true).createDOM(fragment);
        } catch(Exception e) {
            Log.e("Error: ",  e.getMessage());
        }
        return null;
    }

    /**
     * Returns only the first direct text child, not text inside nested elements; normalize merges
     * adjacent text nodes first so split text comes back whole. A null node, or one with no text
     * child, gives the empty string.
     */
    public final String getText(Node node) {
        if (node != null) {
            if (node.hasChildNodes()) {
                node.normalize();
                Node firstChild = node.getFirstChild();
                while (firstChild != null) {
                    if (firstChild.getNodeType() == Node.TEXT_NODE)
                        return firstChild.getNodeValue();
                    firstChild = firstChild.getNextSibling();
                }
            }
        }
        return "";
    }

    /**
     * Cells drive a counter: a marker cell resets state to 0 and the trailing increment makes the
     * next cell state 1 (id), then 2 (icon), then 3 (name, description and the add). For example,
     * cells marker, position, text02, text02 yield one Station. Any exception stops the walk but
     * keeps stations already added.
     */
    public List<Station> loadStations(Context context, String url, String format) throws UnsupportedEncodingException {
        List<Station> stations = new ArrayList<Station>();
        byte[] source = fetchPage(url, context);
        if (source != null) {
            try {
                Document document = parseDocument(source);
                Element html = (Element) document.getElementsByTagName(htmlTag).item(0);
                Element body = (Element) html.getElementsByTagName(bodyTag).item(0);
                Element table = (Element) body.getElementsByTagName(tableTag).item(0);
                NodeList nodeList = table.getElementsByTagName(cellTag);
                int state = 0;
                String logoUrl = "", iconUrl = "", name = "", description = "", id = "";
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element td0 = (Element) nodeList.item(i);
                    // a "position" cell 40 wide starts a new entry; the following cells are counted by state
                    if (td0.getAttributes().getNamedItem("class") != null && td0.getAttributes().getNamedItem("class").getNodeValue().equals("position") && td0.getAttributes().getNamedItem("width") != null && td0.getAttributes().getNamedItem("width").getNodeValue().equals("40")) {
                        // The marker's first child must carry a src attribute; its value is
                        // unescaped, trimmed and prefixed with a fixed site address.
                        logoUrl = "http://www.station.example" + StringEscapeUtils.unescapeHtml4(td0.getFirstChild().getAttributes().getNamedItem("src").getNodeValue().trim());
                        // Clearing these keeps values from the previous entry out of this one.
                        iconUrl = ""; name = ""; description = ""; id = ""; state = 0;
                    }
                    if (state == 1 && td0.getAttributes().getNamedItem("class") != null && td0.getAttributes().getNamedItem("class").getNodeValue().equals("position"))
                        id = getText(td0);
                    if (state == 2 && td0.getAttributes().getNamedItem("class") != null && td0.getAttributes().getNamedItem("class").getNodeValue().equals("text02") && td0.getFirstChild().getAttributes().getNamedItem("src") != null)
                        iconUrl = StringEscapeUtils.unescapeHtml4(td0.getFirstChild().getAttributes().getNamedItem("src").getNodeValue().trim());
                    // Any classed state-3 cell adds a station, but only a text02 cell fills name
                    // and description; otherwise they stay empty.
                    if (state == 3 && td0.getAttributes().getNamedItem("class") != null) {
                        if (td0.getAttributes().getNamedItem("class").getNodeValue().equals("text02")) {
                            description = Html.fromHtml(getText(td0.getElementsByTagName("span").item(0))).toString().trim();
                            name = Html.fromHtml(td0.getElementsByTagName("a").item(0).getLastChild().getNodeValue()).toString().trim();
                        }
                        stations.add(new Station(logoUrl, name, iconUrl, description, "", id));
                    }
                    state++;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return stations;
    }

    /**
     * FORCE_NETWORK skips any cached copy. The body is read whatever the status code; an
     * IOException leaves the result null.
     */
    public byte[] fetchPage(String url, Context context) {
        byte[] finalResult = null;

        OkHttpClient httpclient = HttpClientHolder.getInstance(context).getClient();

        try {
            Response response = httpclient.newCall(new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build()).execute();
            finalResult = response.body().bytes();
            response.body().close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return finalResult;
    }
}
