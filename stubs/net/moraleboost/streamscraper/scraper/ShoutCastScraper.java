// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// scrapes the current song of a SHOUTcast server from its /7.html page.
package net.moraleboost.streamscraper.scraper;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.fetcher.HttpFetcher;
import net.moraleboost.streamscraper.parser.ShoutCastFeedParser;
import net.moraleboost.streamscraper.parser.ShoutCastStatusPageParser;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class ShoutCastScraper {

    private HttpFetcher fetcher = new HttpFetcher();
    private final ShoutCastStatusPageParser statusPageParser = new ShoutCastStatusPageParser();
    private final ShoutCastFeedParser feedParser = new ShoutCastFeedParser();

    public void setFetcher(HttpFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public ShoutCastStatusPageParser getStatusPageParser() {
        return statusPageParser;
    }

    public ShoutCastFeedParser getFeedParser() {
        return feedParser;
    }

    /**
     * The server's stream with its current song. 7.html is an HTML page around the comma list
     * (its body is read by the status page parser) or, on some servers, the bare list.
     */
    public List<Stream> scrape(URI uri) throws ScrapeException {
        byte[] page;
        try {
            page = fetcher.fetch(uri.resolve("/7.html"));
        } catch (IOException | RuntimeException e) {
            throw new ScrapeException("Cannot read the SHOUTcast status page of " + uri, e);
        }
        String song = statusPageParser.isHtml(page)
                ? feedParser.song(statusPageParser.parse(page, fetcher))
                : feedParser.parse(page, fetcher);
        if (song == null) {
            throw new ScrapeException("No current song in the SHOUTcast status page of " + uri);
        }
        return Collections.singletonList(new Stream(uri, song));
    }
}
