/*
 * Overrides HttpFetcher.decode so every fetched page is turned into text with one fixed charset,
 * named at construction, ignoring the charset passed to decode.
 */
package it.gp.radiosound.player;

import net.moraleboost.streamscraper.fetcher.HttpFetcher;

import java.nio.charset.Charset;

/**
 * The fetcher StreamInfoFetcher hands to both scrapers: it fetches a status page and decodes its
 * text with the charset the station's server is known to use, whatever charset the parser would
 * have chosen. (IceCast text that is valid UTF-8 is still read as UTF-8 by the parser.)
 */
public class StringCodec extends HttpFetcher {

    private final Charset charset;

    public StringCodec(String charsetName) {
        // Charset.forName throws for an unknown or unsupported name, so a bad name fails when the
        // codec is created rather than on a fetch.
        this.charset = Charset.forName(charsetName);
    }

    @Override
    public String decode(byte[] bytes, Charset expected) {
        // Bytes that are invalid in this charset become replacement characters instead of raising
        // an error.
        return new String(bytes, charset);
    }
}
