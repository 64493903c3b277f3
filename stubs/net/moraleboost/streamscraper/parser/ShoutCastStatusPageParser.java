// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// takes the text out of the body of a SHOUTcast HTML status page (7.html).
package net.moraleboost.streamscraper.parser;

import net.moraleboost.streamscraper.fetcher.HttpFetcher;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShoutCastStatusPageParser {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private Charset charset = StandardCharsets.ISO_8859_1;

    public void setCharset(String charsetName) {
        charset = Charset.forName(charsetName);
    }

    /** True when the page is HTML (has a body element) rather than a bare comma list. */
    public boolean isHtml(byte[] page) {
        return BODY.matcher(new String(page, StandardCharsets.ISO_8859_1)).find();
    }

    /** The page decoded with this parser's charset, reduced to the text of its body. */
    public String parse(byte[] page, HttpFetcher decoder) {
        String html = decoder.decode(page, charset);
        Matcher body = BODY.matcher(html);
        String text = body.find() ? body.group(1) : html;
        return text.replaceAll("<[^>]*>", "").trim();
    }
}
