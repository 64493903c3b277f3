// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// scrapes the current songs of an IceCast server from its status.xsl page.
package net.moraleboost.streamscraper.scraper;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.fetcher.HttpFetcher;
import net.moraleboost.streamscraper.parser.IceCastParser;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public class IceCastScraper {

    private HttpFetcher fetcher = new HttpFetcher();
    private final IceCastParser parser = new IceCastParser();

    public void setFetcher(HttpFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public IceCastParser getParser() {
        return parser;
    }

    /** One stream per mount point that shows a song; uri may be the server or one of its mounts. */
    public List<Stream> scrape(URI uri) throws ScrapeException {
        byte[] page;
        try {
            page = fetcher.fetch(uri.resolve("status.xsl"));
        } catch (IOException | RuntimeException e) {
            throw new ScrapeException("Cannot read the IceCast status page of " + uri, e);
        }
        List<Stream> streams = parser.parse(uri, page, fetcher);
        if (streams.isEmpty()) {
            throw new ScrapeException("No mount point with a current song at " + uri);
        }
        return streams;
    }
}
