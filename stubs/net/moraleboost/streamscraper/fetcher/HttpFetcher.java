// Stand-in for the streamscraper library (net.moraleboost.streamscraper), which is not served:
// fetches a status page over HTTP as bytes; the parsers turn text bytes into Strings through
// decode(), which a subclass may override to impose the server's charset.
package net.moraleboost.streamscraper.fetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;

public class HttpFetcher {

    private static final int TIMEOUT_MS = 10000;
    /** A status page is small; more than this means the server answered with something else (the audio itself). */
    private static final int MAX_BYTES = 512 * 1024;

    /** Returns the body of the page at uri; throws IOException when the server does not serve it. */
    public byte[] fetch(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast answers other clients with the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; streamscraper)");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                    if (body.size() > MAX_BYTES) {
                        throw new IOException("Not a status page (over " + MAX_BYTES + " bytes): " + uri);
                    }
                }
                return body.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Decodes text of a fetched page; charset is the one the parser expects. */
    public String decode(byte[] bytes, Charset charset) {
        return new String(bytes, charset);
    }
}
