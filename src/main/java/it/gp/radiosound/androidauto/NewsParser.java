/*
 * Downloads a listing page over HTTP, repairs its HTML into a W3C DOM, and turns the links in the
 * first table's "boxNews" div headed "Interviste" into news items. For each such link,
 * loadNewsItems also downloads the linked article page and reads an audio source and an image from
 * that page's first table. Items collect in the shared static list through addItem, and
 * loadNewsItems resets that list at the start of each call. Every download blocks the calling
 * thread until the whole body has been read.
 */
package it.gp.radiosound.androidauto;

import android.text.Html;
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

public class NewsParser
{
    /**
     * Tag names passed to getElementsByTagName, which matches descendants at any depth, not only
     * direct children.
     */
    private static String htmlTag = "html";
    private static String bodyTag = "body";
    private static String tableTag = "table";
    private static String divTag = "div";
    private static String h3Tag = "h3";
    private static String linkTag = "a";

    /**
     * Reassigned for each matching box, so after a call it holds the links of the last box that
     * matched, or keeps an earlier call's value if none matched.
     */
    public static NodeList newsLinks;

    /**
     * Items of the latest call. Every call starts a new list and returns it.
     */
    static List<NewsItem> items = new ArrayList<>();

    /**
     * HtmlCleaner turns possibly malformed markup into a TagNode tree, and DomSerializer converts
     * that tree into a DOM Document. Any exception is logged and null is returned, so callers must
     * handle a null result.
     */
    public static Document parseDocument(byte[] responseBody)
    {
        try {
            HtmlCleaner parser = new HtmlCleaner();
            CleanerProperties properties = parser.getProperties();
            TagNode node = parser.clean(new ByteArrayInputStream(responseBody));
            DomSerializer serializer = new DomSerializer(properties, true);

            return serializer.createDOM(node);
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        }
        return null;
    }


    /**
     * Returns the value of the first direct text child, or "" for a null node, a node without
     * children, or one with only element children. normalize merges adjacent text nodes first, so
     * text split across several nodes comes back whole. Text inside nested elements is skipped:
     * for <h3><b>x</b>Interviste</h3> the result is "Interviste".
     */
    public final static String getNodeText(Node nv)
    {
        String txt = "";
        if (nv != null)
            if (nv.hasChildNodes())
            {
                nv.normalize();
                for (Node n = nv.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if (n.getNodeType() == Node.TEXT_NODE)
                    {
                        txt = n.getNodeValue();
                        break;
                    }
                }
            }
        return txt;
    }

    /**
     * If the listing download fails, the result is an empty list. Any exception while walking the
     * listing is printed, and the items added before it are still returned.
     */
    public static List<NewsItem> loadNewsItems(String urlString)
    {
        byte[] responseBody = download(urlString);
        items = new ArrayList<>();
        if (responseBody != null)
        {
            try
            {
                Document document = parseDocument(responseBody);

                // Only the first html, body and table elements are used, and every div nested
                // anywhere inside that table is checked.
                Element element = (Element) document.getElementsByTagName(htmlTag).item(0);
                Element body = (Element) element.getElementsByTagName(bodyTag).item(0);
                Element table = (Element) body.getElementsByTagName(tableTag).item(0);
                NodeList divList = table.getElementsByTagName(divTag);
                for (int i = 0; i < divList.getLength(); i++)
                {
                    Element divElement = (Element) divList.item(i);
                    if (divElement.getAttributes().getNamedItem("class") != null)
                    {
                        // The class attribute must equal "boxNews" exactly, so a div that has
                        // extra classes is skipped.
                        if (divElement.getAttributes().getNamedItem("class").getNodeValue().equals("boxNews"))
                        {
                            if (divElement.getElementsByTagName(h3Tag).item(0) != null)
                            {
                                // Only these two spellings of the heading are accepted, and the
                                // comparison is case-sensitive.
                                if (getNodeText(divElement.getElementsByTagName(h3Tag).item(0)).equals("Interviste")
                                        || getNodeText(divElement.getElementsByTagName(h3Tag).item(0)).equals("INTERVISTE"))
                                {
                                    newsLinks = divElement.getElementsByTagName(linkTag);
                                    for (int l = 0; l < newsLinks.getLength(); l++)
                                    {
                                        Element aElement = (Element) newsLinks.item(l);

                                        // A length above 1 means the handler contains at least one
                                        // single quote. For example, "open('/news/7')" splits into
                                        // "open(", "/news/7" and ")".
                                        if (aElement.getAttributes().getNamedItem("onclick") != null
                                                && aElement.getAttributes().getNamedItem("onclick").getNodeValue().split("'").length > 1)
                                        {
                                            // The article path is the first single-quoted argument of the onclick handler
                                            String url = "https://www.station.example" + StringEscapeUtils.unescapeHtml4(aElement.getAttributes().getNamedItem("onclick").getNodeValue().split("'")[1]);
                                            // Html.fromHtml decodes entities and strips tags from
                                            // the last child's text before the result is trimmed.
                                            String title = aElement.hasChildNodes() ? Html.fromHtml(aElement.getLastChild().getNodeValue()).toString().trim() : "";
                                            // Each accepted link costs one extra download. If this
                                            // download fails, the item is still added with an
                                            // empty image and an empty audio URL.
                                            byte[] articlePage = download(url);
                                            String urlImage = "";
                                            String urlMP3 = "";
                                            if (articlePage != null)
                                            {

                                                // An exception in this block stops only this
                                                // article's parsing, and the item is still added
                                                // with whatever fields were set before it.
                                                try
                                                {
                                                    Document document1 = parseDocument(articlePage);

                                                    Element element1 = (Element) document1.getElementsByTagName(htmlTag).item(0);

                                                    Element body1 = (Element) element1.getElementsByTagName(bodyTag).item(0);
                                                    Element table1 = (Element) body1.getElementsByTagName(tableTag).item(0);
                                                    Element audio = (Element) table1.getElementsByTagName("audio").item(0);
                                                    // Audio is optional: with no audio element, or no
                                                    // source inside it, urlMP3 stays "".
                                                    Element source = audio == null ? null : (Element) audio.getElementsByTagName("source").item(0);
                                                    if (source != null && source.getAttributes().getNamedItem("src") != null)
                                                    {
                                                        urlMP3 = StringEscapeUtils.unescapeHtml4(source.getAttributes().getNamedItem("src").getNodeValue().trim());
                                                    }
                                                    Element img = (Element) table1.getElementsByTagName("img").item(0);
                                                    if (img.getAttributes().getNamedItem("src") != null)
                                                    {
                                                        // The image src is treated as a site-relative path
                                                        // and gets the base address prefixed, while the
                                                        // audio src is used as given.
                                                        urlImage =  "https://www.station.example" +  StringEscapeUtils.unescapeHtml4(img.getAttributes().getNamedItem("src").getNodeValue().trim()) ;
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // urlImage, holding the image src, goes to
                                            // pictureUrl, and the audio URL goes to link.
                                            addItem(urlImage,title,urlMP3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Builds a new client for each call, and FORCE_NETWORK skips any cached response. The body is
     * returned whatever the HTTP status is, and the result is null only when an IOException
     * occurs.
     */
    public static byte[] download(String aUrl)
    {
        OkHttpClient client = new OkHttpClient();
        byte[] responseBody = null;
        Response response;
        try
        {
            response = client.newCall(new Request.Builder().url(aUrl).cacheControl(CacheControl.FORCE_NETWORK).build()).execute();
            // bytes() reads the whole body into memory before the body is closed.
            responseBody = response.body().bytes();
            response.body().close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return responseBody;
    }

    /**
     * Appends to the shared list, so it must run only after loadNewsItems has reset that list. The
     * three remaining NewsItem fields are always empty strings.
     */
    private static void addItem(String pictureUrl, String title, String link)
    {
        NewsItem item = new NewsItem(pictureUrl, title, link,  "", "", "");
        items.add(item);
    }

}
