// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// one stream of a SHOUTcast/IceCast server, with the song it is playing.
package net.moraleboost.streamscraper;

import java.net.URI;

public class Stream {

    private final URI uri;
    private final String currentSong;

    public Stream(URI uri, String currentSong) {
        this.uri = uri;
        this.currentSong = currentSong;
    }

    public URI getUri() {
        return uri;
    }

    /** The song as the server shows it, usually "artist - title". */
    public String getCurrentSong() {
        return currentSong;
    }
}
