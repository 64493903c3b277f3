// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// thrown when a server's status page cannot be fetched or holds no current song.
package net.moraleboost.streamscraper;

public class ScrapeException extends Exception {

    public ScrapeException() {
    }

    public ScrapeException(String message) {
        super(message);
    }

    public ScrapeException(String message, Throwable cause) {
        super(message, cause);
    }
}
