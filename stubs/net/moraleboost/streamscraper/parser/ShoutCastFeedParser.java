// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// reads SHOUTcast's 7.html comma list (listeners, status, peak, max, unique, bitrate, song).
package net.moraleboost.streamscraper.parser;

import net.moraleboost.streamscraper.fetcher.HttpFetcher;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ShoutCastFeedParser {

    private static final int FIELDS = 7;

    private Charset charset = StandardCharsets.ISO_8859_1;

    public void setCharset(String charsetName) {
        charset = Charset.forName(charsetName);
    }

    /** The song of a bare comma list, decoded with this parser's charset; null if it is no such list. */
    public String parse(byte[] feed, HttpFetcher decoder) {
        return song(decoder.decode(feed, charset));
    }

    /** The last field of the list; the song may hold commas, so the list is split 6 times at most. */
    public String song(String feed) {
        String[] fields = feed.trim().split(",", FIELDS);
        return fields.length == FIELDS ? fields[FIELDS - 1].trim() : null;
    }
}
