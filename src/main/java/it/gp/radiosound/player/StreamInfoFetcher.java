package it.gp.radiosound.player;

import android.text.Html;

import j.a.a.e_2;
import j.a.a.f_2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the artist and title parsed by the last read. Call getMetadata to read them back.
 */
public class StreamInfoFetcher {

    private Map<String, String> metadata = new HashMap<>();

    // Splits "artist - title" stream metadata into its two parts
    private void parseTrackInfo(String metadataString) {

        if (metadataString.indexOf("-") != -1) {
            metadata.put("artist", Html.fromHtml(
                    metadataString.substring(0, metadataString.indexOf("-")).trim()).toString());
            metadata.put("title", Html.fromHtml(
                    metadataString.substring(metadataString.indexOf("-") + 1).trim()).toString());
        } else {
            metadata.put("artist", Html.fromHtml(metadataString.trim()).toString());
            metadata.put("title", "");
        }

    }

    private void readIcecastMetadata(String uri, j.a.a.j.a icyStreamMeta) throws
            e_2, URISyntaxException {
        final List<f_2> headers = new ArrayList<>();
        final StringCodec codec = new StringCodec("Windows-1252");

        icyStreamMeta.c(codec);
        ((j.a.a.i.a) icyStreamMeta.a()).j("Windows-1252");

        // Cleared before the URI is parsed, so a failed read never leaves an earlier stream's
        // values.
        metadata.clear();

        URI address = new URI(uri);

        headers.addAll(icyStreamMeta.b(address));
        for (int i = 0; i < headers.size(); i++) {
            // Parses only entries whose l() string contains the requested address. If several
            // match, the last one wins.
            if (headers.get(i).l().toString().contains(address.toString())) {
                parseTrackInfo(headers.get(i).e());
            }
        }
    }


    private void readShoutcastMetadata(String uri, j.a.a.j.b_2 icyStreamMeta) throws
            e_2, URISyntaxException {

        final List<f_2> headers = new ArrayList<>();
        final StringCodec codec = new StringCodec("Windows-1252");

        icyStreamMeta.d(codec);
        icyStreamMeta.b().e("Windows-1252");
        icyStreamMeta.a().c("Windows-1252");

        metadata.clear();

        URI address = new URI(uri);

        headers.addAll(icyStreamMeta.c(address));
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).l().toString().contains(address.toString())) {
                parseTrackInfo(headers.get(i).e());
            }

        }

    }

    /**
     * Keys are "artist" and "title". Returns null until a read has stored them.
     */
    public String getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Tries Shoutcast first, then Icecast. A NullPointerException counts as a failed read. If both
     * fail, a new e_2 is thrown without either cause. A URISyntaxException is not caught.
     */
    public String detectStreamType(String uri) throws e_2, URISyntaxException {
        try {
            fetchShoutcast(uri);
            return "shoutcast";
        } catch (e_2 | NullPointerException e1) {
            try {
                fetchIcecast(uri);
                return "icecast";
            } catch (e_2 | NullPointerException e2) {
                throw new e_2();
            }
        }
    }

    public void fetchIcecast(String uri) throws e_2, URISyntaxException {
        readIcecastMetadata(uri, new j.a.a.j.a());
    }

    public void fetchShoutcast(String uri) throws e_2, URISyntaxException {
        readShoutcastMetadata(uri, new j.a.a.j.b_2());
    }

}
