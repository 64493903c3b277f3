/*
 * Holds two unrelated loaders in one class. The first pulls an XML schedule over a plain
 * HttpURLConnection: load(Activity, String) opens the stream, parseStream positions the parser on
 * the root, and readSchedule descends through readDay and readProgram. Each leaf element is read
 * by a small read method built on readText, and unknown elements are passed over by skip. The
 * second path is load(Context, String, String). It fetches bytes through the shared OkHttp client,
 * cleans them into a DOM with parseDocument, and walks that DOM, passing each hit to addStation.
 * Instance state is shared between calls: the connection field, the stations list, itemCount and
 * anchors all persist on the object.
 */
package it.gp.radiosound.feed;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import androidx.fragment.app.Fragment;

import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.feeds.GuestsFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parses a schedule whose root is livecam into flat maps. There is one map per programma,
 * each carrying its day's code and name.
 *
 * Scrapes an HTML page for its interview box and fetches each linked page for audio and image.
 * Each result is collected as a Station and mirrored into the fragment's list on the UI thread.
 */
public class GuestsLoader {

    /**
     * Set by openStream and read by load(Activity, String) so the connection can be disconnected
     * in its finally block. A later call overwrites it.
     */
    private HttpURLConnection connection;


    /**
     * Element names of the schedule XML. The same strings double as the keys of each flattened
     * program map, so a map's keys match the tags they came from.
     */
    private static String tagLiveCam    = "livecam";
    private static String tagDay        = "giorno";
    private static String dayCodeKey        = "codice_giorno";
    private static String dayNameKey        = "nome_giorno";
    private static String programKey        = "programma";
    private static String descriptionKey    = "descrizione";
    private static String startTimeKey      = "da";
    private static String endTimeKey        = "a";
    private static String webcamDescriptionKey = "webcam_descrizione";
    private static String webcamDescriptionAltKey = "webcam_descrizione_205";
    private static String webcamUrlKey   = "webcam_url";
    private static String webcamFrameIntervalKey = "webcam_frame_frequenza_25_153";
    private static String webcamFrameCountKey = "webcam_frame_numero_25_153";

    /**
     * A null namespace makes XmlPullParser.require skip the namespace check, so only the event
     * type and element name are compared.
     */
    private static final String namespace = null;


    /**
     * Day code and name as read from one giorno element.
     */
    public static class DayEntry {
        public final String dayCode;
        public final String dayName;

        private DayEntry(String dayCode, String dayName) {
            this.dayCode = dayCode;
            this.dayName = dayName;
        }
    }

    /**
     * Raw text of the eight known child elements of one programma element. Any child that was
     * absent stays null.
     */
    public static class ProgramEntry {
        public final String description;
        public final String startTime;
        public final String endTime;
        public final String webcamDescription;
        public final String webcamDescriptionAlt;
        public final String webcamUrl;
        public final String webcamFrameInterval;
        public final String webcamFrameCount;

        private ProgramEntry(String description, String startTime, String endTime,
                             String webcamDescription, String webcamDescriptionAlt,
                             String webcamUrl, String webcamFrameInterval,
                             String webcamFrameCount) {
            this.description = description;
            this.startTime   = startTime;
            this.endTime     = endTime;
            this.webcamDescription = webcamDescription;
            this.webcamDescriptionAlt = webcamDescriptionAlt;
            this.webcamUrl   = webcamUrl;
            this.webcamFrameInterval = webcamFrameInterval;
            this.webcamFrameCount = webcamFrameCount;
        }
    }
    /**
     * Only the input stream is returned, so the connection is kept in the field for the caller to
     * disconnect afterwards.
     */
    private InputStream openStream(String url) throws IOException{
        URL urlObj = new URL(url);
        connection = (HttpURLConnection) urlObj.openConnection();
        connection.setDoInput(true);
        return connection.getInputStream();
    }

    /**
     * Every single-value reader follows this same pattern. It must be entered on the element's
     * START_TAG, and readText leaves the parser on the element's END_TAG, which the second require
     * then checks. A child element where text was expected makes that require throw
     * XmlPullParserException.
     */
    private String readEndTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, endTimeKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, endTimeKey);
        return title;
    }

    private String readDayCode(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, dayCodeKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, dayCodeKey);
        return title;
    }

    private String readStartTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, startTimeKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, startTimeKey);
        return title;
    }


    private String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, descriptionKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, descriptionKey);
        return title;
    }

    /**
     * Day code and name are copied into each program map at the moment that program is read. A
     * program that comes before the codice_giorno or nome_giorno tags therefore gets null for
     * them. For example, with giorno > programma, codice_giorno, only later programs carry the
     * code. The returned DayEntry is not used by readSchedule.
     */
    private DayEntry readDay(XmlPullParser parser, List<HashMap<String, String>> items) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, tagDay);
        String dayCode = null;
        String dayName = null;
        // The loop stops at giorno's own END_TAG. Each nested element is fully consumed by a
        // reader or by skip, so no inner END_TAG is ever seen here.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals(dayCodeKey)) {
                dayCode = readDayCode(parser);
            } else if (name.equals(dayNameKey)) {
                dayName = readDayName(parser);
            } else if (name.equals(programKey)) {
                // One map per program is appended to the shared items list, so days are flattened
                // away and their order is kept only through the order of the list.
                ProgramEntry entry = readProgram(parser);
                HashMap<String, String> item = new HashMap<>();
                item.put(dayCodeKey, dayCode);
                item.put(dayNameKey, dayName);
                item.put(descriptionKey, entry.description);
                item.put(startTimeKey, entry.startTime);
                item.put(endTimeKey, entry.endTime);
                item.put(webcamDescriptionKey, entry.webcamDescription);
                item.put(webcamDescriptionAltKey, entry.webcamDescriptionAlt);
                item.put(webcamUrlKey, entry.webcamUrl);
                item.put(webcamFrameIntervalKey, entry.webcamFrameInterval);
                item.put(webcamFrameCountKey, entry.webcamFrameCount);
                items.add(item);
             } else {
                skip(parser);
            }
        }
        return new DayEntry(dayCode, dayName);
    }

    /**
     * A child that appears twice keeps its last value. Unknown children are skipped whole,
     * including their nested elements.
     */
    private ProgramEntry readProgram(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, namespace, programKey);
        String description = null;
        String startTime = null;
        String endTime = null;
        String webcamDescription = null;
        String webcamDescriptionAlt = null;
        String webcamUrl = null;
        String webcamFrameInterval = null;
        String webcamFrameCount = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(descriptionKey)) {
                description = readDescription(parser);
            } else if (name.equals(startTimeKey)) {
                startTime = readStartTime(parser);
            } else if (name.equals(endTimeKey)) {
                endTime = readEndTime(parser);
            } else if (name.equals(webcamDescriptionKey)) {
                webcamDescription   = readWebcamDescription(parser);
            } else if (name.equals(webcamDescriptionAltKey)) {
                webcamDescriptionAlt   = readWebcamDescriptionAlt(parser);
            } else if (name.equals(webcamUrlKey)) {
                webcamUrl       = readWebcamUrl(parser);
            } else if (name.equals(webcamFrameIntervalKey)) {
                webcamFrameInterval     = readWebcamFrameInterval(parser);
            } else if (name.equals(webcamFrameCountKey)) {
                webcamFrameCount     = readWebcamFrameCount(parser);
            } else {
                skip(parser);
            }
        }
        return new ProgramEntry(description, startTime, endTime, webcamDescription,
                webcamDescriptionAlt, webcamUrl, webcamFrameInterval, webcamFrameCount);
    }


    /**
     * Only direct giorno children of the root are read, and all other top-level elements are
     * skipped. An empty root yields an empty list.
     */
    private List<HashMap<String, String>> readSchedule(XmlPullParser parser)
    throws XmlPullParserException, IOException {

        List<HashMap<String, String>> items = new ArrayList<>();
        // Throws XmlPullParserException unless the parser sits on the start tag of livecam, which
        // parseStream ensures by calling nextTag first.
        parser.require(XmlPullParser.START_TAG, namespace, tagLiveCam);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the day tag
            if (name.equals(tagDay)) {
                readDay(parser, items);
            } else {
                skip(parser);
            }
        }
        return items;
    }

    private String readDayName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, dayNameKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, dayNameKey);
        return title;
    }

    /**
     * An empty element gives "", and next() has then already landed on its END_TAG. With text,
     * nextTag moves on to the END_TAG. Whitespace after the text is skipped, and anything else
     * there makes nextTag throw.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private String readWebcamDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, webcamDescriptionKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, webcamDescriptionKey);
        return title;
    }

    private String readWebcamDescriptionAlt(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, webcamDescriptionAltKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, webcamDescriptionAltKey);
        return title;
    }

    private String readWebcamFrameInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, webcamFrameIntervalKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, webcamFrameIntervalKey);
        return title;
    }

    private String readWebcamFrameCount(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, webcamFrameCountKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, webcamFrameCountKey);
        return title;
    }

    private String readWebcamUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, webcamUrlKey);
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, webcamUrlKey);
        return title;
    }



    /**
     * Counts nesting depth to consume a whole subtree, ignoring text. For <a><b/></a>, entered on
     * a at depth 1, depth goes 2 on b's start, 1 on b's end and 0 on a's end. The parser is left
     * on the matching END_TAG, so the caller's next() moves to the following sibling.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * synchronized on the instance, so two calls on the same object cannot swap the shared
     * connection field while the other is still reading.
     */
    public synchronized List<HashMap<String, String>> load(Activity activity, String url
        ) throws IOException, XmlPullParserException {

        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        InputStream in = null;
        try {
            in = openStream(url);
            // parseStream returns the ArrayList built in readSchedule, so this cast holds for the
            // list it produces.
            items = (ArrayList<HashMap<String, String>>)parseStream(in);
        } finally {
            // parseStream closes the stream as well, and any IOException from this second close is
            // swallowed.
            if (in!=null)
                try { in.close(); }catch(IOException e){};
            if (connection!=null)
               connection.disconnect();
        }
        return items;
    }

    /**
     * Also usable on its own with any stream, which it always closes. The null encoding lets the
     * parser detect the charset itself, and nextTag skips the prolog to reach the root start tag.
     */
    public List<HashMap<String, String>> parseStream(InputStream in)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readSchedule(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Tag names and map keys used only by the HTML scraping path.
     */
    private static String tagHtml = "html";
    private static String tagBody = "body";
    private static String tagTable = "table";
    private static String tagDiv = "div";
    private static String tagHeading = "h3";
    private static String tagAnchor = "a";
    /**
     * Overwritten with the anchors of each matching box, so after a scan it holds those of the
     * last box found.
     */
    public NodeList anchors;

    private static String keyUrlImage = "urlImage";
    private static String keyTitle = "title";
    private static String keyLink = "link";
    private static String keyDescription = "description";
    private static String keyPubDate = "pubDate";
    private static String keySlashComments = "slash:comments";
    /**
     * Counts every station added on this instance across all scans. It is never reset.
     */
    private int itemCount = 0;
    private StartActivity activity;
    private GuestsFragment fragment;
    /**
     * Grows across calls, so a second load on the same instance returns the earlier stations too.
     */
    List<Station> stations=new ArrayList<Station>();

    /**
     * The casts throw ClassCastException unless the two arguments are a StartActivity and a
     * GuestsFragment.
     */
    public GuestsLoader(Activity activity, Fragment fragment) {
        this.activity = (StartActivity)activity;
        this.fragment = (GuestsFragment)fragment;
    }


    /**
     * The link argument is stored as the station's third field and read back through getIconUrl
     * for the link key. The three trailing fields are empty strings.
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
        // Long descriptions are cut to 197 characters plus "..", so a 250-character text becomes
        // 199 characters.
        if (description.length()>200)
            description = description.substring(0, 197)+"..";
        map.put(keyDescription, description);
        if (activity!=null) {
            // The fragment's list and adapter are touched only on the UI thread. The item is added
            // first so that size() - 1 is its index when the insertion is notified.
            activity
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
     * Returns null on any failure after logging the message. Callers that go on to use the result
     * then fail inside their own try block.
     */
    public Document parseDocument(byte[] xmlString) {
        try{
            // Clean the HTML and serialize it to a DOM document
            HtmlCleaner cleaner = new HtmlCleaner();
            CleanerProperties properties = cleaner.getProperties();
            TagNode rootNode = cleaner.clean(new ByteArrayInputStream(xmlString));
            return new DomSerializer(properties, true).createDOM(rootNode);
        }
        catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            return null;
        }

    }

    /**
     * normalize merges adjacent text nodes, so the first text child holds the whole leading text
     * run. A null node, no children or no text child gives "".
     */
    public final String firstText(Node node) {
        if (node!=null&&node.hasChildNodes()) {
            node.normalize();
            for (Node n=node.getFirstChild();(n!=null);n=n.getNextSibling())
            {
                if (n.getNodeType() ==Node.TEXT_NODE) {
                    return n.getNodeValue();
                }
            };
        }
        return "";
    }

    /**
     * Runs network fetches on the calling thread: one for the index page, then one per matching
     * anchor. It returns the shared stations list, which is unchanged if the first fetch returned
     * null.
     */
    public List<Station> load(final Context context, final String sourceUrl, final String codeTag) throws UnsupportedEncodingException {
        byte[] xmlDoc = fetchBytes(sourceUrl, context);
        if (xmlDoc!=null) {
            try{
                Document docEle = parseDocument(xmlDoc);
                // Uses only the first html, body and table elements. If any is missing, the
                // exception is caught below and the scan ends.
                Element html = (Element)docEle.getElementsByTagName(tagHtml).item(0);
                Element body = (Element)html.getElementsByTagName(tagBody).item(0);
                Element table = (Element)body.getElementsByTagName(tagTable).item(0);
                NodeList divs = table.getElementsByTagName(tagDiv);
                for (int i=0;i<divs.getLength();i++) {
                    // Once isDestroyed is null or true, the remaining iterations do nothing,
                    // though the loop still runs to the end.
                    if (activity.isDestroyed==null || activity.isDestroyed==true) {continue;};
                    Element div = (Element)divs.item(i);
                    if (div.getAttributes().getNamedItem("class")!=null) {
                        // The class attribute must equal boxNews exactly. An element with extra
                        // class names does not match.
                        if (div.getAttributes().getNamedItem("class").getNodeValue().equals("boxNews")) {
                            if (div.getElementsByTagName(tagHeading).item(0)!=null) {
                                // Only boxes whose first h3 starts with one of these two exact
                                // spellings are scanned for links.
                                if (firstText(div.getElementsByTagName(tagHeading).item(0)).equals("Interviste")||
                                        firstText(div.getElementsByTagName(tagHeading).item(0)).equals("INTERVISTE")) {
                                    anchors = div.getElementsByTagName(tagAnchor);
                                    for (int j=0;j<anchors.getLength();j++) {
                                        if (activity.isDestroyed==null || activity.isDestroyed==true) {continue;};
                                        Element anchor = (Element)anchors.item(j);
                                        // The detail path is the text between the first pair of
                                        // single quotes in onclick. An onclick without a quote
                                        // is passed over.
                                        if (anchor.getAttributes().getNamedItem("onclick")!=null &&
                                                anchor.getAttributes().getNamedItem("onclick").getNodeValue().split("'").length > 1) {
                                            // Splitting onclick on single quotes puts the first
                                            // quoted text at index 1. For open('/p?a=1&amp;b=2'),
                                            // that gives /p?a=1&amp;b=2. unescapeHtml4 turns it
                                            // into /p?a=1&b=2, which is appended to the fixed site
                                            // prefix.
                                            final String urlContent = "https://www.broadcaster.example" + StringEscapeUtils.unescapeHtml4((anchor.getAttributes().getNamedItem("onclick").getNodeValue().split("'")[1]));
                                            // The title comes from the anchor's last child, with
                                            // HTML entities and tags resolved by Html.fromHtml and
                                            // the result trimmed.
                                            String title = anchor.hasChildNodes() ? Html.fromHtml(anchor.getLastChild().getNodeValue()).toString().trim() : "";
                                            // A failed fetch gives null, and the station is then
                                            // added with empty image and audio values.
                                            byte[] contentBytes = fetchBytes(urlContent, context);
                                            String urlImage = "";
                                            String urlAudio = "";
                                            if (contentBytes!=null) {
                                                try{
                                                    docEle = parseDocument(contentBytes);
                                                    html = (Element)docEle.getElementsByTagName(tagHtml).item(0);
                                                    body = (Element)html.getElementsByTagName(tagBody).item(0);
                                                    table = (Element)body.getElementsByTagName(tagTable).item(0);

                                                    // Audio is the src of the first source element
                                                    // inside the first audio element of the detail
                                                    // page's first table, or "" if either element is
                                                    // missing.
                                                    Element element = (Element)table.getElementsByTagName("audio").item(0);
                                                    element = element == null ? null : (Element)element.getElementsByTagName("source").item(0);
                                                    urlAudio = element != null && element.getAttributes().getNamedItem("src")!=null?
                                                                    StringEscapeUtils.unescapeHtml4(element.getAttributes().getNamedItem("src").getNodeValue().trim()):"";

                                                    // Image is the first img in the table, prefixed like
                                                    // the link. With no img, the exception is printed by
                                                    // the catch below, and the audio value already found
                                                    // is kept.
                                                    element = (Element)table.getElementsByTagName("img").item(0);
                                                    if (element.getAttributes().getNamedItem("src")!=null) {
                                                        urlImage = "https://www.broadcaster.example" + StringEscapeUtils.unescapeHtml4(element.getAttributes().getNamedItem("src").getNodeValue().trim());
                                                     }
                                                }
                                                catch (Exception ve) {
                                                    ve.printStackTrace();
                                                }

                                            }
                                            // Called for every anchor with a quoted onclick, even
                                            // when the detail page gave nothing. The audio URL
                                            // becomes the station's link.
                                            addStation(urlImage, title, urlAudio);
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
     * FORCE_NETWORK bypasses the HTTP cache. The whole body is read into memory whatever the
     * status code, and IOException is printed and turned into a null result.
     */
    public byte[] fetchBytes(String url, Context context) {
        OkHttpClient okClient = HttpClientHolder.getInstance(context).getClient();

        byte[] b = null;
        try {
            Response response = okClient.newCall(new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build()).execute();
            b = response.body().bytes();
            response.body().close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

}
