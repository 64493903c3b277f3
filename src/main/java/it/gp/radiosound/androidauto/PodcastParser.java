/*
 * Scrapes podcast episodes from an HTML page. parseEpisodes fetches the page with download, turns
 * it into a DOM via parseDocument, and walks the "boxNews" divs of the first table. For each box
 * it follows the first onclick link to a popup page, whose audio source and image become one
 * NewsItem. Results go into the static episodes list through addEpisode, and parseEpisodes resets
 * that list at the start of each call. Most failures are logged and swallowed, so callers usually
 * get a possibly empty list rather than an exception.
 */
package it.gp.radiosound.androidauto;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class PodcastParser {

    private static String htmlTag = "html";
    private static String bodyTag = "body";
    private static String tableTag = "table";
    private static String divTag = "div";
    private static String h3Tag = "h3";
    private static String anchorTag = "a";

    /**
     * Anchors of the box being scanned; each qualifying box overwrites it, so after a call it
     * holds the last such box's anchors.
     */
    public static NodeList anchors;

    /**
     * Episodes of the latest call. Every call starts a new list and returns it.
     */
    static List<NewsItem> episodes = new ArrayList<NewsItem>();

    // Parse Document from Byte Array
    public static Document parseDocument(byte[] heap) {
        // Cleans possibly malformed HTML into a TagNode tree and serializes it to a W3C Document.
        // Any failure is logged and gives null, which callers then hit as a NullPointerException
        // inside their own try blocks.
        try {
            HtmlCleaner cleaner = new HtmlCleaner();
            CleanerProperties props = cleaner.getProperties();
            TagNode node = cleaner.clean(new ByteArrayInputStream(heap));
            DomSerializer serializer = new DomSerializer(props, true);
            return serializer.createDOM(node);
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        }
        return null;
    }

    public final static String getNodeText( Node elem ) {
        // Null, or an element without children, yields the empty string.
        if (elem == null || !elem.hasChildNodes()) return "";
        // normalize merges adjacent text nodes, so the first text child holds all the direct text;
        // text inside nested child elements, such as a span within a heading, is not seen.
        elem.normalize();
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE)
                return child.getNodeValue();  // JUST RETURN THE STRING RIGHT HERE, RIGHT NOW
        }
        return "";  // IF NO TEXT NODE CHILD FOUND, RETURN EMPTY STRING
    }

    public static List<NewsItem> parseEpisodes(String urlString) {

        // download Page
        byte[] heap = download(urlString);
        // Replaced before parsing, so a failed download or parse returns an empty list instead of
        // the previous call's episodes.
        episodes = new ArrayList<NewsItem>();

        if (heap != null) {
            try {
                // parsing document
                Document doc = parseDocument(heap);

                // Each lookup takes the first matching element. A page without a table makes table
                // null, and the resulting exception ends parsing while keeping the episodes added
                // so far.
                Element html = (Element) doc.getElementsByTagName(htmlTag).item(0);
                Element body = (Element) html.getElementsByTagName(bodyTag).item(0);
                Element table = (Element) body.getElementsByTagName(tableTag).item(0);
                NodeList divs = table.getElementsByTagName(divTag);
                // getElementsByTagName also matches nested divs, so boxes placed inside other divs
                // are visited as well.
                for (int i = 0; i < divs.getLength(); i++) {
                    Element div = (Element) divs.item(i);
                    String categ = "";
                    String image = "", source = "";
                    // A box qualifies when its class attribute is exactly "boxNews", so a class
                    // list with more names does not match. Its first h3 text must also be neither
                    // "Interviste" nor "INTERVISTE", and that text becomes the category.
                    if (div.getAttributes().getNamedItem("class") != null
                            && div.getAttributes().getNamedItem("class").getNodeValue().equals("boxNews")
                            && div.getElementsByTagName(h3Tag).item(0) != null
                            && !getNodeText(div.getElementsByTagName(h3Tag).item(0)).equals("Interviste")
                            && !getNodeText(div.getElementsByTagName(h3Tag).item(0)).equals("INTERVISTE")
                            ) {
                        categ = getNodeText(div.getElementsByTagName(h3Tag).item(0));
                        anchors = div.getElementsByTagName(anchorTag);
                        for (int j = 0; j < anchors.getLength(); j++) {
                            Element anchor = (Element) anchors.item(j);
                            if (anchor.getAttributes().getNamedItem("onclick") != null
                                    && anchor.getAttributes().getNamedItem("onclick").getNodeValue().split("'").length > 1) {
                                // Takes the text between the first and second single quotes of
                                // onclick, e.g. "open('/p/1.html')" gives "/p/1.html".
                                // An onclick without one is passed over.
                                String nextUrl = "https://www.station.example" + StringEscapeUtils.unescapeHtml4(anchor.getAttributes().getNamedItem("onclick").getNodeValue().split("'")[1]);
                                byte[] popup = download(nextUrl);
                                // A failed popup download or parse only leaves source and image as
                                // empty strings; the episode is still added below.
                                if (popup != null) {
                                    try {
                                        Document doc1 = parseDocument(popup);
                                        Element html1 = (Element) doc1.getElementsByTagName(htmlTag).item(0);
                                        Element body1 = (Element) html1.getElementsByTagName(bodyTag).item(0);
                                        Element table1 = (Element) body1.getElementsByTagName(tableTag).item(0);
                                        // The audio element is optional; without it, or without a
                                        // src on its source, the episode keeps an empty source.
                                        Element audio = (Element) table1.getElementsByTagName("audio").item(0);
                                        Element source2 = audio == null ? null : (Element) audio.getElementsByTagName("source").item(0);
                                        if (source2 != null && source2.getAttributes().getNamedItem("src") != null) {
                                            source = StringEscapeUtils.unescapeHtml4(source2.getAttributes().getNamedItem("src").getNodeValue().trim());
                                        }
                                        // A missing img makes img null, and the resulting
                                        // exception skips only the image, keeping any source
                                        // already read.
                                        Element img = (Element) table1.getElementsByTagName("img").item(0);
                                        if (img.getAttributes().getNamedItem("src") != null) {
                                            // The src is treated as site-relative and prefixed
                                            // with the site's origin.
                                            image = "https://www.station.example" + StringEscapeUtils.unescapeHtml4(img.getAttributes().getNamedItem("src").getNodeValue().trim());
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                // Only the first linked episode of each box is used
                                addEpisode(image, categ, source);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return episodes;
    }



    /**
     * This method retrieves the content of a HTTP Get Request as a byte array.
     *
     * @param urlString
     *   The String address that will be used in the HTTP Get Request.
     * @return
     *   The content of the http response in bytes.
     */
    public static byte[] download(String urlString) {

        byte[] heap = null;

        // A new client is built on every call, and FORCE_NETWORK makes the request bypass any
        // response cache.
        OkHttpClient httpClient = new OkHttpClient();

        Request req = new Request.Builder()
                .url(urlString)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        // This method blocks until response is available
        Response res;
        try {

            // execute throws IOException for transport failures rather than for HTTP error
            // statuses, so an error page still returns its body bytes.
            res = httpClient.newCall(req).execute();
            heap = res.body().bytes();
            // Close the response body and release the connection
            res.body().close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when the request failed.
        return heap;
    }

    /**
     * Appends to the list created by the current parseEpisodes call, so it is only meaningful
     * during that call.
     */
    private static void addEpisode(String imageLink, String desc, String songFile) {
        NewsItem episode = new NewsItem(imageLink, desc, songFile, "", "", "");
        episodes.add(episode);
    }
}
