/*
 * Scrapes a listing page of interview boxes and, for each box, follows its first anchor with a
 * usable onclick target to a detail page that yields an audio source and an image. parseInterviews
 * drives the walk; fetchBytes and parseDocument fetch and clean each page, firstText reads heading
 * text, and addItem records a Station in the tracks list and posts a row map to the fragment on
 * the UI thread. Each div and anchor is skipped once the activity's isDestroyed reads true or
 * null, and tracks keeps growing across calls on the same instance.
 */
package it.gp.radiosound.feed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.feeds.PodcastsFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class InterviewParser {
    /**
     * Tag names for the walk from html through body to the first table, then to the nested div, h3
     * and a elements.
     */
    private static String tagHtml = "html";
    private static String tagBody = "body";
    private static String tagTable = "table";
    private static String tagDiv = "div";
    private static String tagH3 = "h3";
    private static String tagAnchor = "a";
    /**
     * Keys of the row maps handed to the fragment's items list; they are the same strings
     * MusicJsonParser uses for rows in that list.
     */
    private static String keyUrlImage = "urlImage";
    private static String keyTitle = "title";
    private static String keyLink = "link";
    private static String keyDescription = "description";
    private static String keyPubDate = "pubDate";
    private static String keySlashComments = "slash:comments";
    private StartActivity activity;
    private PodcastsFragment fragment;
    /**
     * Holds the anchors of the box most recently scanned; it is public and replaced for every
     * matching box.
     */
    public NodeList anchors;
    private int itemCount = 0;
    /**
     * Accumulates every Station added by addItem over the parser's lifetime; parseInterviews
     * returns this list.
     */
    List<Station> tracks;

    /**
     * The casts throw ClassCastException for an activity other than StartActivity or a fragment
     * other than PodcastsFragment; a null activity passes here but makes parseInterviews throw at
     * its first isDestroyed read.
     */
    public InterviewParser(Activity activity, Fragment fragment) {
        this.activity = (StartActivity) activity;
        this.fragment = (PodcastsFragment) fragment;
        this.tracks = new ArrayList<>();
    }

    /**
     * Called on the parsing thread: the Station is added to tracks right away, while the matching
     * row map is handed to the UI thread.
     */
    private void addItem(String logoUrl, String name, String link) {
        Station item = new Station(logoUrl, name, link, "", "", "");
        tracks.add(item);
        itemCount++;
        final HashMap<String, String> interview = new HashMap<String, String>();
        interview.put(keyUrlImage, item.getLogoUrl()); // adding each field to HashMap key => value
        interview.put(keyTitle, item.getName());
        interview.put(keyLink, item.getIconUrl());
        interview.put(keyPubDate, item.getExtra());
        interview.put(keySlashComments, item.getPosition());
        String desc = item.getDescription();
        // Descriptions over 200 characters are cut to 197 plus two dots, 199 in total: a
        // 250-character text ends as 199 characters, while exactly 200 is kept whole.
        if (desc.length() > 200) desc = desc.substring(0, 197) + "..";
        interview.put(keyDescription, desc);
        if (activity != null) {
            // The fragment's list and adapter are changed only inside this runnable on the UI
            // thread, and the notify index is the last position, matching the add just made.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (fragment != null) {
                        if (fragment.items != null)
                            fragment.items.add(interview);
                        if (fragment.adapter != null)
                            fragment.adapter.notifyItemInserted(fragment.items.size() - 1);
                    }
                }
            });
        }
    }

    // cleans the HTML bytes and converts them into a DOM Document
    public Document parseDocument(byte[] data) {
        // Any cleaning or DOM failure is logged and yields null, which makes the caller's next DOM
        // call throw into its own catch.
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
     * Gives the first direct text child after merging adjacent text nodes; nested element text is
     * ignored, so <h3>News<em>x</em></h3> gives News, and null or empty nodes give an empty
     * string.
     */
    public final String firstText(Node node) {
        if(node==null) return "";
        if( !node.hasChildNodes() ) return "";
        node.normalize();
        for(Node curChild = node.getFirstChild(); curChild != null; curChild = curChild.getNextSibling() ) {
            if(curChild.getNodeType() == Node.TEXT_NODE) {
                return curChild.getNodeValue();
            }
        }
        return "";
    }

    /**
     * Returns this.tracks, including items from any earlier call on this instance; a failed
     * download returns it unchanged.
     */
    public List<Station> parseInterviews(Context context, String urlFeed, String urlPodcasts,
                                         List<Station> tracks) throws UnsupportedEncodingException {
        byte[] data = fetchBytes(urlFeed, context);
        if (data != null) {
            try {
                Document doc = parseDocument(data);
                NodeList html = doc.getElementsByTagName(tagHtml);
                Element elementHtml = (Element) html.item(0);
                NodeList body = elementHtml.getElementsByTagName(tagBody);
                Element elementBody = (Element) body.item(0);
                NodeList table = elementBody.getElementsByTagName(tagTable);
                Element elementTable = (Element) table.item(0);
                // Every div descendant of the first table is scanned, nested ones included, so a
                // boxNews div inside another div is still reached.
                NodeList divs = elementTable.getElementsByTagName(tagDiv);
                for (int i = 0; i < divs.getLength(); i++) {
                    // The destroyed flag is re-read for every div and every anchor; a true or null
                    // value skips each remaining element one at a time rather than leaving the
                    // loop.
                    Boolean stop = activity.isDestroyed;
                    if (stop != null && !stop) {
                        Element element = (Element) divs.item(i);
                        // A box counts only with class exactly boxNews and an h3 whose first text
                        // is neither Interviste nor INTERVISTE; the comparisons are exact and
                        // case-sensitive, so other spellings or added spaces pass.
                        if (element.getAttributes().getNamedItem("class") != null &&
                                element.getAttributes().getNamedItem("class").getNodeValue().equals("boxNews") &&
                                element.getElementsByTagName(tagH3).item(0)!=null &&
                                !firstText(element.getElementsByTagName(tagH3).item(0)).equals("Interviste") &&
                                !firstText(element.getElementsByTagName(tagH3).item(0)).equals("INTERVISTE")) {
                            String title = firstText(element.getElementsByTagName(tagH3).item(0));
                            // Anchors are taken from the whole box, including those inside nested
                            // elements.
                            anchors = element.getElementsByTagName(tagAnchor);
                            for (int k = 0; k < anchors.getLength(); k++) {
                                stop = activity.isDestroyed;
                                if (stop != null && !stop) {
                                    Element anchor = (Element) anchors.item(k);
                                    String urlImage = "";
                                    String audioLink = "";
                                    // Anchors without onclick are passed over; the first one whose
                                    // value splits into two or more parts ends the box through the
                                    // break below, whether or not its detail page loads.
                                    if (anchor.getAttributes().getNamedItem("onclick") != null) {
                                        // The value is split on single quotes, and parts[1] is the
                                        // text between the first pair: "go('/p/7')" gives "/p/7".
                                        // A value without a quote is passed over.
                                        String[] parts = anchor.getAttributes().getNamedItem("onclick").getNodeValue().split("'");
                                        if (parts.length < 2) continue;
                                        // The quoted path is HTML-unescaped, so &amp; in the
                                        // attribute becomes &, and then appended to the https site
                                        // origin.
                                        String url = "https://www.station.example" + StringEscapeUtils.unescapeHtml4(parts[1]);
                                        // data is reused for the detail page; a null from a failed
                                        // fetch skips parsing, but addItem still runs with an
                                        // empty image and link.
                                        data = fetchBytes(url, context);
                                        if (data != null) {
                                            try {
                                                Document docAudio = parseDocument(data);
                                                NodeList htmlAudio = docAudio.getElementsByTagName(tagHtml);
                                                Element elementHtmlAudio = (Element) htmlAudio.item(0);
                                                NodeList bodyAudio = elementHtmlAudio.getElementsByTagName(tagBody);
                                                Element elementBodyAudio = (Element) bodyAudio.item(0);
                                                NodeList tableAudio = elementBodyAudio.getElementsByTagName(tagTable);
                                                Element elementTableAudio = (Element) tableAudio.item(0);
                                                // Only the first audio element in the first table
                                                // and its first source child are read; without
                                                // either, audioLink stays empty.
                                                NodeList audioTag = elementTableAudio.getElementsByTagName("audio");
                                                Element elementAudioTag = (Element) audioTag.item(0);
                                                NodeList sources = elementAudioTag == null ? null : elementAudioTag.getElementsByTagName("source");
                                                Element elementSource = sources == null ? null : (Element) sources.item(0);
                                                if (elementSource != null && elementSource.getAttributes().getNamedItem("src") != null) {
                                                    audioLink = StringEscapeUtils.unescapeHtml4(elementSource.getAttributes().getNamedItem("src").getNodeValue().trim());
                                                }
                                                // The image is the first img in the same table; with
                                                // none, the next line throws, the catch logs it, and
                                                // the item keeps any audio link already found with
                                                // an empty image.
                                                NodeList images = elementTableAudio.getElementsByTagName("img");
                                                Element elementImage = (Element) images.item(0);
                                                if (elementImage.getAttributes().getNamedItem("src") != null) {
                                                    urlImage = StringEscapeUtils.unescapeHtml4(elementImage.getAttributes().getNamedItem("src").getNodeValue().trim());
                                                    // The src is prefixed as is with the http site
                                                    // origin, so a src of /img/a.jpg becomes the origin
                                                    // followed by /img/a.jpg.
                                                    urlImage = "http://www.station.example" + urlImage;
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        // Runs even when the detail page failed, so each matching
                                        // box with a usable onclick anchor yields one row.
                                        addItem(urlImage, title, audioLink);
                                        // only the first playable anchor of each box is used
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on the listing page, such as a null activity or a missing element,
                // ends the scan with the items already added.
                e.printStackTrace();
            }
        }
        return this.tracks;
    }

    public byte[] fetchBytes(String url, Context context) {
        // Reuses the client from the context's HttpClientHolder.
        HttpClientHolder httpClientHolder = HttpClientHolder.getInstance(context);
        OkHttpClient client = httpClientHolder.getClient();
        byte[] data = null;

        try {
            // FORCE_NETWORK bypasses cached responses; execute() blocks the calling thread until
            // the response arrives.
            Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
            Response response = client.newCall(request).execute();
            // The body is returned whatever the HTTP status; only an IOException leads to null.
            data = response.body().bytes();
            response.body().close();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace(); // log error
        } catch (IOException ioe) {
            ioe.printStackTrace(); // log error
        }
        return data;
    }
}
