/*
 * Downloads an HTML chart page, turns it into a DOM and reads one chart entry per position cell
 * into a list of Station objects, trying to load a cover image for each entry as it goes.
 * loadChart drives the flow: fetchBytes gets the raw page, parseDocument cleans it into a
 * Document, and firstText pulls the leading text out of cells and spans. The network calls and
 * image loads block the calling thread.
 */
package it.gp.radiosound.feed;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.squareup.picasso.Picasso;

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

import org.htmlcleaner.TagNode;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartParser {
    /**
     * Tag names used to step from the root through html and body to the first table, whose td
     * cells hold the chart.
     */
    private static String tagHtml = "html";
    private static String tagBody = "body";
    private static String tagTable = "table";
    private static String tagTd = "td";

    // cleans the HTML bytes and converts them into a DOM Document
    public Document parseDocument(byte[] data) {
        // Any failure while cleaning or serialising is logged and gives null; loadChart then
        // throws on its first DOM call, and its own catch returns the list still empty.
        try {
            HtmlCleaner cleaner = new HtmlCleaner();
            CleanerProperties properties = cleaner.getProperties();
            TagNode tagNode = cleaner.clean(new ByteArrayInputStream(data));
            return new DomSerializer(properties, true).createDOM(tagNode);
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the value of the first direct text child, not the text of nested elements: for
     * <td>12<span>Artist</span>Song</td> it gives 12. A null node, a childless node or one with
     * only element children gives an empty string.
     */
    public final String firstText(Node node) {
        if(node==null) return "";
        if( !node.hasChildNodes() ) return "";
        // normalize merges adjacent text nodes, so the whole leading run of text comes back as one
        // value rather than its first fragment.
        node.normalize();
        for(Node curChild = node.getFirstChild(); curChild != null; curChild = curChild.getNextSibling() ) {
            if(curChild.getNodeType() == Node.TEXT_NODE) {
                return curChild.getNodeValue();
            }
        }
        return "";
    }

    /**
     * Builds the chart list in document order; if anything fails partway, the entries added so far
     * are returned, and a failed download gives an empty list.
     */
    public List<Station> loadChart(Context context, String urlFeed, String urlPodcasts) throws UnsupportedEncodingException {
        List<Station> tracks = new ArrayList<>();
        byte[] data = fetchBytes(urlFeed, context);
        try {
            if (data!=null) {
                Document doc = parseDocument(data);
                // Only the first html, body and table are used; a page without a table makes
                // item(0) null and the next call throws into the catch below.
                NodeList html = doc.getElementsByTagName(tagHtml);
                Element elementHtml = (Element) html.item(0);
                NodeList body = elementHtml.getElementsByTagName(tagBody);
                Element elementBody = (Element) body.item(0);
                NodeList table = elementBody.getElementsByTagName(tagTable);
                Element elementTable = (Element) table.item(0);
                NodeList cells = elementTable.getElementsByTagName(tagTd);

                // These carry the current entry across cells: position is set by a position cell
                // and read by the cell that follows it.
                String position = "", artist = "", title = "", urlImage, urlImage2;

                // step counts cells since the last position cell; the reset to 0 plus the
                // increment at the loop's end makes the very next cell step 1, the only cell read
                // for artist and title.
                int step = 0;
                for (int i = 0; i < cells.getLength(); i++) {
                    Element element = (Element) cells.item(i);
                    // extract position of the entry in chart
                    if (element.getAttributes().getNamedItem("class") != null
                            && element.getAttributes().getNamedItem("class").getNodeValue().equals("position")
                            && element.getAttributes().getNamedItem("width") != null
                            && element.getAttributes().getNamedItem("width").getNodeValue().equals("120")) {
                        // A cell counts as a position cell only with class position and width
                        // exactly 120; title and artist are cleared so the previous entry's names
                        // can't carry over.
                        position = firstText(element);
                        title = "";
                        artist = "";
                        step = 0;
                    }
                    // extract artist and title of the entry
                    if (step==1 && element.getAttributes().getNamedItem("class") != null) {
                        // Only a text02 cell fills artist and title; any other class on the step-1
                        // cell still adds an entry, with empty names and the current position,
                        // while a step-1 cell with no class adds nothing for that position.
                        if (element.getAttributes().getNamedItem("class").getNodeValue().equals("text02")) {
                            // The artist is the first span's leading text and the title is the
                            // cell's own leading text; Html.fromHtml decodes entities such as
                            // &amp; before trimming.
                            Element spanTextArtistName = (Element) element.getElementsByTagName("span").item(0);
                            artist = firstText(spanTextArtistName);
                            artist = Html.fromHtml(artist).toString().trim();
                            title = firstText(element);
                            title = Html.fromHtml(title).toString().trim();
                        }
                        // creates Station object for the chart entry
                        Station channel = new Station("", title, "", artist, "", position);
                        // add channel to tracks list
                        tracks.add(channel);
                        // The cover search pairs each artist word longer than one character with
                        // each title word longer than three, artist words in the outer loop.
                        String[] namesArtist, namesTitle;
                        namesArtist = artist.split(" ");
                        namesTitle = title.split(" ");
                        // preload the cover image, trying both file name patterns
                        out:
                        for (int k = 0; k < namesArtist.length; k++) {
                            if (namesArtist[k].length() > 1)
                                for (int l = 0; l < namesTitle.length; l++) {
                                    if (namesTitle[l].length() > 3)
                                        try {
                                            // Dots and parentheses are dropped and the result
                                            // lowercased: artist Dua Lipa with title Levitating
                                            // (Remix) first tries dualevitating.jpg, then
                                            // dua_levitating.jpg.
                                            urlImage = ("http://ftp.station.example/power/" + namesArtist[k].replaceAll("\\.", "") +
                                                    namesTitle[l].replaceAll("\\.", "").replaceAll("\\(", "").replaceAll("\\)", "") + ".jpg").toLowerCase();
                                            // Picasso's get() loads synchronously and throws
                                            // IOException on failure; the bitmap is discarded, so
                                            // only success matters, and the first success ends
                                            // both loops.
                                            Picasso.get().load(urlImage).get();
                                            break out;
                                        } catch (IOException ioe) {
                                            try {
                                                // The underscore form is tried only after the plain
                                                // form fails for the same pair; when both fail the
                                                // search moves to the next title word, so an entry
                                                // can cost two requests per word pair.
                                                urlImage2 = ("http://ftp.station.example/power/" + namesArtist[k].replaceAll("\\.", "")
                                                        + "_" + namesTitle[l].replaceAll("\\.", "").replaceAll("\\(", "").replaceAll("\\)", "") + ".jpg").toLowerCase();
                                                Picasso.get().load(urlImage2).get();
                                                break out;
                                            } catch (IOException ioe2) {
                                                // no image for this pair of words, try the next one
                                            }
                                        }
                                }
                        }
                    }
                    // Incremented for every cell, the position cell included, which is what makes
                    // step 1 mean the cell right after it.
                    step++;
                }
            }
        } catch (Exception e) {
            // A runtime failure, such as a missing element, stops the scan and keeps the entries
            // already added.
            e.printStackTrace();
        }
        return tracks;
    }

    // fetch data
    public byte[] fetchBytes(String url, Context context) {
        // Reuses the client from the context's HttpClientHolder instead of building one per call.
        HttpClientHolder httpClientHolder = HttpClientHolder.getInstance(context);
        OkHttpClient client = httpClientHolder.getClient();
        byte[] data = null;

        try {
            // FORCE_NETWORK skips any cached copy so each load reads the current page; execute()
            // blocks until the response arrives.
            Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
            Response response = client.newCall(request).execute();
            // The body is read whatever the HTTP status, so an error page comes back as data too;
            // only an IOException leads to null.
            data = response.body().bytes();
            response.body().close();
        }
        catch (UnsupportedEncodingException uee) {
            uee.printStackTrace(); // log error
        }
        catch (IOException ioe) {
            ioe.printStackTrace(); // log error
        }
        return data;
    }
}
