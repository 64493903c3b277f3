package it.gp.radiosound.feed;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;

import androidx.fragment.app.Fragment;

import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.feeds.GuestsFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import l.a0;
import l.x;

import n.b.c0;
import n.b.o;
import n.b.s;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Scrapes an HTML page for its interview box and fetches each linked page for audio and image.
 * Each result is collected as a Station and mirrored into the fragment's list on the UI thread.
 */
public class NewsListParser {

    private static String tagHtml = "html";
    private static String tagBody = "body";
    private static String tagTable = "table";
    private static String tagDiv = "div";
    private static String tagHeading = "h3";
    private static String tagAnchor = "a";
    public NodeList anchors;

    private static String keyUrlImage = "urlImage";
    private static String keyTitle = "title";
    private static String keyLink = "link";
    private static String keyDescription = "description";
    private static String keyPubDate = "pubDate";
    private static String keySlashComments = "slash:comments";
    private int itemCount = 0;
    private StartActivity activity;
    private GuestsFragment fragment;
    List<Station> stations=new ArrayList<Station>();

    public NewsListParser(Activity activity, Fragment fragment) {
        this.activity = (StartActivity)activity;
        this.fragment = (GuestsFragment)fragment;
    }


    /**
     * The station list and counter are updated on the calling thread, while the row map is handed
     * to the UI thread.
     */
    private void addStation(String urlImage, String title, String link) {

        Station station = new Station(urlImage, title, link, "","","");
        stations.add(station);
        itemCount++;
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(keyUrlImage, station.getLogoUrl());
        map.put(keyTitle, station.getName());
        map.put(keyLink, station.getIconUrl());
        map.put(keyPubDate, station.getExtra());
        map.put(keySlashComments, station.getPosition());
        String description = station.getDescription();
        // Longer text is cut to 197 characters plus "..", so 250 characters become 199.
        if (description.length()>200)
            description = description.substring(0, 197)+"..";
        map.put(keyDescription, description);
        if (activity!=null) {
            activity
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list and adapter are touched only on the UI thread. The notified
                            // position is the last index, which relies on the map having just been
                            // appended.
                            if (fragment != null) {
                                if (fragment.items != null)
                                    fragment.items.add(map);
                                if (fragment.adapter != null)
                                    fragment.adapter.notifyItemInserted(fragment.items.size() - 1);

                            }
                        }
                    });
        }
    }

    /**
     * Cleans possibly malformed HTML into a DOM. On any exception it logs and returns null, and
     * callers that dereference the result land in their own catch.
     */
    public Document parseDocument(byte[] xmlString) {
        try{
            // Clean the HTML and serialize it to a DOM document
            s cleaner = new s();
            n.b.g_2 properties = cleaner.p();
            c0 rootNode = cleaner.g(new ByteArrayInputStream(xmlString));
            return new o(properties, true).a(rootNode);
        }
        catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }

    }

    /**
     * normalize merges adjacent text nodes first. Returns the first direct text child, or "" when
     * the node is null, has no children or has no text child.
     */
    public final String firstText(Node node) {
        if (node!=null&&node.hasChildNodes()) {
            node.normalize();
            for (Node n=node.getFirstChild();(n!=null);n=n.getNextSibling())
            {
                if (n.getNodeType() ==Node.TEXT_NODE) {
                    String nodeValue = n.getNodeValue();
                    return nodeValue;
                }
            };
        }
        return "";
    }

    /**
     * Always returns the same stations list, so repeated calls keep appending. It is empty when
     * the fetch fails. A missing html, body or table element throws into the final catch, which
     * keeps the stations added so far.
     */
    public List<Station> loadNews(final Context context, final String sourceUrl, final String codeTag) {
        byte[] xmlDoc = fetchBytes(sourceUrl, context);
        if (xmlDoc!=null) {
            try{
                Document docEle = parseDocument(xmlDoc);
                Element html = (Element)docEle.getElementsByTagName(tagHtml).item(0);
                Element body = (Element)html.getElementsByTagName(tagBody).item(0);
                Element table = (Element)body.getElementsByTagName(tagTable).item(0);
                NodeList divs = table.getElementsByTagName(tagDiv);
                for (int i=0;i<divs.getLength();i++) {
                    // A null or true flag skips every remaining div. The loop still runs to the
                    // end but adds nothing.
                    if (activity.isDestroyed==null || activity.isDestroyed==true) {continue;};
                    Element div = (Element)divs.item(i);
                    if (div.getAttributes().getNamedItem("class")!=null) {
                        // Only divs whose class is exactly "boxNews" and whose first h3 reads
                        // "Interviste" or "INTERVISTE".
                        if (div.getAttributes().getNamedItem("class").getNodeValue().equals("boxNews")) {
                            if (div.getElementsByTagName(tagHeading).item(0)!=null) {
                                if (firstText(div.getElementsByTagName(tagHeading).item(0)).equals("Interviste")||
                                        firstText(div.getElementsByTagName(tagHeading).item(0)).equals("INTERVISTE")) {
                                    anchors = div.getElementsByTagName(tagAnchor);
                                    for (int j=0;j<anchors.getLength();j++) {
                                        if (activity.isDestroyed==null || activity.isDestroyed==true) {continue;};
                                        Element anchor = (Element)anchors.item(j);
                                        // The detail path is the text between the first pair of
                                        // single quotes in onclick. An onclick without a quote
                                        // throws into the outer catch, which ends the whole scan.
                                        if (anchor.getAttributes().getNamedItem("onclick")!=null) {
                                            final String urlContent = "https://www.broadcaster.example" + n.a.a.b.d_2.a((anchor.getAttributes().getNamedItem("onclick").getNodeValue().split("'")[1]));
                                            String title = Html.fromHtml(anchor.getLastChild().getNodeValue()).toString().trim();
                                            byte[] contentBytes = fetchBytes(urlContent, context);
                                            String urlImage = "";
                                            String urlAudio = "";
                                            // If the detail page cannot be fetched or lacks an
                                            // element, audio and image stay "" and the station is
                                            // still added.
                                            if (contentBytes!=null) {
                                                try{
                                                    docEle = parseDocument(contentBytes);
                                                    html = (Element)docEle.getElementsByTagName(tagHtml).item(0);
                                                    body = (Element)html.getElementsByTagName(tagBody).item(0);
                                                    table = (Element)body.getElementsByTagName(tagTable).item(0);

                                                    // Audio comes from the first source inside the first
                                                    // audio element of the first table. The image comes
                                                    // from that table's first img, prefixed with the
                                                    // same fixed origin as the detail page.
                                                    Element element = (Element)table.getElementsByTagName("audio").item(0);
                                                    element = (Element)element.getElementsByTagName("source").item(0);
                                                    urlAudio = element.getAttributes().getNamedItem("src")!=null?
                                                                    n.a.a.b.d_2.a(element.getAttributes().getNamedItem("src").getNodeValue().trim()):"";

                                                    element = (Element)table.getElementsByTagName("img").item(0);
                                                    if (element.getAttributes().getNamedItem("src")!=null) {
                                                        urlImage = "https://www.broadcaster.example" + n.a.a.b.d_2.a(element.getAttributes().getNamedItem("src").getNodeValue().trim());
                                                     }
                                                }
                                                catch (Exception ve) {
                                                    ve.printStackTrace();
                                                }

                                            }
                                            String posterUrl = urlImage;
                                            addStation(posterUrl, title, urlAudio);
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
        }
        return stations;
    }

    /**
     * Returns null when the request or the read throws an IOException. The whole response is held
     * in memory.
     */
    public byte[] fetchBytes(String url, Context context) {
        x okClient = HttpClientHolder.getInstance(context).getClient();

        byte[] b = null;
        try {
            l.c0 response = okClient.b(new a0.a().l(url).c(l.d_2.a).b()).l();
            b = response.a().d();
            response.a().close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

}
