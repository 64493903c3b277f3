/*
 * Reads the current track of a radio stream from its Shoutcast or Icecast status pages through the
 * streamscraper library, decoding text as Windows-1252. Each fetch clears the shared metadata map,
 * scrapes, and fills "artist" and "title" from the matching stream entry. detectStreamType runs
 * both fetches in turn, so one call both finds the server type and loads the metadata. getMetadata
 * returns values from the most recent fetch.
 */
package it.gp.radiosound.player;

import android.text.Html;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.parser.IceCastParser;
import net.moraleboost.streamscraper.scraper.IceCastScraper;
import net.moraleboost.streamscraper.scraper.ShoutCastScraper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamInfoFetcher {

    private Map<String, String> metadata = new HashMap<>();

    // Splits "artist - title" stream metadata into its two parts
    private void parseTrackInfo(String metadataString) {

        // Splits at the first hyphen, e.g. "Artist - Song" gives artist "Artist" and title "Song",
        // and any later hyphens stay in the title. A null input throws NullPointerException here,
        // which detectStreamType treats as a failed read. Html.fromHtml turns entities such as
        // &amp; into plain characters.
        if (metadataString.indexOf("-") != -1) {
            metadata.put("artist", Html.fromHtml(
                    metadataString.substring(0, metadataString.indexOf("-")).trim()).toString());
            metadata.put("title", Html.fromHtml(
                    metadataString.substring(metadataString.indexOf("-") + 1).trim()).toString());
        } else {
            // With no hyphen, the whole text becomes the artist and the title is empty.
            metadata.put("artist", Html.fromHtml(metadataString.trim()).toString());
            metadata.put("title", "");
        }

    }

    private void readIcecastMetadata(String uri, IceCastScraper scraper) throws
            ScrapeException, URISyntaxException {
        final List<Stream> streams = new ArrayList<>();
        final StringCodec codec = new StringCodec("Windows-1252");

        scraper.setFetcher(codec);
        ((IceCastParser) scraper.getParser()).setNonUnicodeCharset("Windows-1252");

        // Cleared before scraping, so a failed or unmatched read leaves no values from an earlier
        // stream.
        metadata.clear();

        URI address = new URI(uri);

        streams.addAll(scraper.scrape(address));
        for (int i = 0; i < streams.size(); i++) {
            // Parses only entries whose getUri() string contains the requested address. If several
            // match, the last one wins.
            if (streams.get(i).getUri().toString().contains(address.toString())) {
                parseTrackInfo(streams.get(i).getCurrentSong());
            }
        }
    }


    private void readShoutcastMetadata(String uri, ShoutCastScraper scraper) throws
            ScrapeException, URISyntaxException {

        final List<Stream> streams = new ArrayList<>();
        final StringCodec codec = new StringCodec("Windows-1252");

        scraper.setFetcher(codec);
        scraper.getStatusPageParser().setCharset("Windows-1252");
        scraper.getFeedParser().setCharset("Windows-1252");

        metadata.clear();

        URI address = new URI(uri);

        streams.addAll(scraper.scrape(address));
        for (int i = 0; i < streams.size(); i++) {
            // Same substring match as the Icecast path.
            if (streams.get(i).getUri().toString().contains(address.toString())) {
                parseTrackInfo(streams.get(i).getCurrentSong());
            }

        }

    }

    /**
     * Returns null for "artist" or "title" before any fetch or when no scraped entry matched the
     * address.
     */
    public String getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Tries Shoutcast first, then Icecast. A NullPointerException counts as a failed read. If both
     * fail, a new ScrapeException is thrown without either cause. A URISyntaxException is not caught.
     */
    public String detectStreamType(String uri) throws ScrapeException, URISyntaxException {
        try {
            fetchShoutcast(uri);
            // Metadata is already filled by the successful fetch, so no second read is needed.
            return "shoutcast";
        } catch (ScrapeException | NullPointerException e1) {
            try {
                // Runs on a freshly cleared map, since the Icecast read clears it before scraping.
                fetchIcecast(uri);
                return "icecast";
            } catch (ScrapeException | NullPointerException e2) {
                throw new ScrapeException();
            }
        }
    }

    public void fetchIcecast(String uri) throws ScrapeException, URISyntaxException {
        readIcecastMetadata(uri, new IceCastScraper());
    }

    public void fetchShoutcast(String uri) throws ScrapeException, URISyntaxException {
        readShoutcastMetadata(uri, new ShoutCastScraper());
    }

}
