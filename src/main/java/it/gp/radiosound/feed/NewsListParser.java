/*
 * Scrapes a news index page into Station objects. loadNews fetches the page through the shared
 * OkHttp client, cleans it into a DOM with parseDocument, and walks the boxNews blocks. In each
 * block, an imgNews div supplies image and link, and a following descNews div supplies description
 * and title; both go into one Station. The first 25 items on the instance are also pushed onto the
 * fragment's list and progress bar on the UI thread.
 */
package it.gp.radiosound.feed;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;

import androidx.fragment.app.Fragment;

import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.feeds.MusicNewsFragment;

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

import org.htmlcleaner.TagNode;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsListParser {
    private static String tagHtml = "html";
    private static String tagBody = "body";
    private static String tagTable = "table";
    private static String tagDiv = "div";
    private static String tagAnchor = "a";
    private static String keyUrlImage = "urlImage";
    private static String keyTitle = "title";
    private static String keyLink = "link";
    private static String keyDescription = "description";
    private static String keyPubDate = "pubDate";
    private static String keySlashComments = "slash:comments";
    /**
     * The casts in the constructor throw unless a StartActivity and a MusicNewsFragment are passed
     * in.
     */
    private StartActivity activity;
    private MusicNewsFragment fragment;
    public NodeList anchors;

    /**
     * Field shared by all calls, so the 25-item cap counts across every loadNews call on this
     * instance.
     */
    private int itemCount = 0;

    public NewsListParser(Activity activity, Fragment fragment) {
        this.activity = (StartActivity) activity;
        this.fragment = (MusicNewsFragment) fragment;
    }

    // cleans the HTML bytes and converts them into a DOM Document
    public Document parseDocument(byte[] data) {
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
     * Returns the first text run among a node's direct children after normalize merges adjacent
     * text nodes, or "" for a null or childless node.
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
     * Only the first html, body and table are used. A null document or any missing element ends
     * the scan through the catch, and the tracks built so far are returned.
     */
    public List<Station> loadNews(Context context, String urlFeed, String urlPodcasts) throws UnsupportedEncodingException {
        List<Station> tracks = new ArrayList<>();
        byte[] data = fetchBytes(urlFeed, context);
        try {
            if (data != null) {
                Document document = parseDocument(data);
                NodeList html = document.getElementsByTagName(tagHtml);
                Element elementHtml = (Element) html.item(0);
                NodeList body = elementHtml.getElementsByTagName(tagBody);
                Element elementBody = (Element) body.item(0);
                NodeList table = elementBody.getElementsByTagName(tagTable);
                Element elementTable = (Element) table.item(0);
                NodeList divs = elementTable.getElementsByTagName(tagDiv);
                String imageUrl = "";
                String linkItem = "";
                for (int i = 0; i < divs.getLength(); i++) {
                    // Processing continues only while isDestroyed is non-null and false, so a null
                    // flag stops it here.
                    Boolean stop = activity.isDestroyed;
                    if (stop != null && !stop) {
                        Element element = (Element) divs.item(i);
                        if (element.getAttributes().getNamedItem("class") != null &&
                                element.getAttributes().getNamedItem("class").getNodeValue().equals("boxNews")) {
                            // getElementsByTagName returns all descendant divs in document order.
                            // The image and link set by an imgNews div carry over to the next
                            // descNews div found.
                            NodeList divsNews = element.getElementsByTagName(tagDiv);
                            for (int j = 0; j < divsNews.getLength(); j++) {
                                stop = activity.isDestroyed;
                                if (stop != null && !stop) {
                                    Element elementNews = (Element) divsNews.item(j);
                                    if (elementNews.getAttributes().getNamedItem("class") != null &&
                                            elementNews.getAttributes().getNamedItem("class").getNodeValue().equals("imgNews")) {
                                        anchors = elementNews.getElementsByTagName(tagAnchor);
                                        // Reset for each imgNews div, then overwritten by each
                                        // anchor, so the last anchor wins.
                                        imageUrl = "";
                                        linkItem = "";
                                        for (int k = 0; k < anchors.getLength(); k++) {
                                            Element anchor = (Element) anchors.item(k);
                                            if(anchor.getAttributes().getNamedItem("href")!=null) {
                                                linkItem = "http://www.station.example" + anchor.getAttributes().getNamedItem("href").getNodeValue();
                                            }
                                            // Every anchor must contain an img with a src.
                                            // Otherwise the exception ends the whole scan.
                                            imageUrl = "http://www.station.example" + anchor.getElementsByTagName("img").item(0).getAttributes().getNamedItem("src").getNodeValue();
                                        }
                                    }
                                    // extract description and title of the news
                                    if (elementNews.getAttributes().getNamedItem("class") != null &&
                                            elementNews.getAttributes().getNamedItem("class").getNodeValue().equals("descNews")) {
                                        Element elementLink = (Element) elementNews.getElementsByTagName(tagDiv).item(0);
                                        // Joins the text of the first span with the direct text of
                                        // the first inner div. For example, "Oggi" and "nuovo
                                        // disco" give "Oggi nuovo disco" before Html.fromHtml
                                        // resolves entities.
                                        String description = firstText(elementLink.getElementsByTagName("span").item(0)) + " " + firstText(elementLink);
                                        description = Html.fromHtml(description).toString().trim();
                                        Element elementTitle = (Element) elementNews.getElementsByTagName("h3").item(0);
                                        elementTitle = (Element) elementTitle.getElementsByTagName("a").item(0);
                                        // The title is the node value of the last child of the
                                        // h3's first anchor.
                                        String title = elementTitle.getLastChild().getNodeValue();
                                        title = Html.fromHtml(title).toString().trim();
                                        Station track = new Station(imageUrl, title, linkItem, description, "", "");
                                        tracks.add(track);
                                        // The progress total is the anchor count of the last
                                        // imgNews div. The runnable reads itemCount when it runs,
                                        // so with 1 item and a total of 2 the bar shows 50.
                                        Integer total = anchors.getLength();
                                        // only the first items are shown in the list
                                        if (itemCount < 25) {
                                            itemCount++;
                                            final HashMap<String, String> item = new HashMap<String, String>();
                                            item.put(keyUrlImage, track.getLogoUrl()); // adding each field to HashMap key => value
                                            item.put(keyTitle, track.getName());
                                            item.put(keyLink, track.getIconUrl());
                                            item.put(keyPubDate, track.getExtra());
                                            item.put(keySlashComments, track.getPosition());
                                            description = track.getDescription();
                                            if (description.length() > 200)
                                                description = description.substring(0, 197) + "..";
                                            item.put(keyDescription, description);
                                            if(activity!=null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (fragment != null) {
                                                            if (fragment.items != null)
                                                                fragment.items.add(item);
                                                            if (fragment.adapter != null)
                                                                fragment.adapter.notifyItemInserted(fragment.items.size() - 1);
                                                            if (fragment.progressBar != null)
                                                                fragment.progressBar.setProgress((int) ((float) itemCount / total * 100));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return tracks;
    }

    // fetch data
    public byte[] fetchBytes(String url, Context context) {
        // FORCE_NETWORK bypasses the HTTP cache. The whole body is read regardless of status code,
        // and any IOException gives a null result.
        HttpClientHolder httpClientHolder = HttpClientHolder.getInstance(context);
        OkHttpClient client = httpClientHolder.getClient();
        byte[] data = null;

        try {
            Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
            Response response = client.newCall(request).execute();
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
