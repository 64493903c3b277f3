// Stand-in for the station's web sites and stream server: the app fetches fixed http and https URLs
// (www.station.example, ftp.station.example, www.wavefm.example, stream.station.example:8000,
// api.discogs.com, ...), so its JVM is pointed here through proxy settings (http.proxyHost/Port,
// https.proxyHost/Port) and a trust store holding the CA of certificates.sh. This program serves
// files from a folder laid out by host and path; it holds no answers of its own.
//
//   java -cp app/target/classes standin.WebSites <port> <folder> [<server.p12> [<password>]]
//
// Plain http: absolute-URI proxy requests ("GET http://host[:port]/path?query HTTP/1.1"); a plain
// "GET /path" is answered for the host of its Host header. https: "CONNECT host:443" is answered
// with "200 Connection established", the same socket is then wrapped as a server-side TLS socket
// and the "GET /path" read through it is answered for that host.
// A URL maps to <folder>/<host>/<path>; <host> becomes <host>_<port> when a port other than 80 and
// 443 is named. The path is percent-decoded; a path ending in "/" (or naming a folder) serves the
// file "_index" in that folder. With a query, the file "<path>?<query>" is served when it exists
// (query as sent, then percent-decoded), else "<path>". GET, HEAD and POST (its body is read and
// dropped); 404 when there is no file. The Discogs API's paths of api.discogs.com are answered by
// DiscogsApi.java. Files are read again on every request. Port 0 picks a free
// port; the port is printed on stdout as "WebSites listening on 127.0.0.1:<port>". One line per
// request goes to stderr.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Serves stored files from a folder, keyed by host and path, in place of the sites the app reaches
 * through its proxy settings. main loads the optional PKCS12 key and starts one daemon thread per
 * accepted connection. handle reads one request head and takes the host either from an absolute
 * URI, the Host header, or a CONNECT that it turns into TLS on the same socket. serve then answers
 * from DiscogsApi or from the file that find maps the URL to.
 */
public final class WebSites {
    private final Path root;
    private final SSLSocketFactory tls; // null when no key store was given: CONNECT is refused

    private WebSites(Path root, SSLSocketFactory tls) {
        this.root = root;
        this.tls = tls;
    }

    /** Ends this server when its standard input closes: the JVM that started it has ended. */
    static void endWithParent() {
        Thread watch = new Thread(() -> {
            try {
                while (System.in.read() != -1) {
                    // nothing is read from it
                }
            } catch (IOException ignored) {
                // closed
            }
            System.exit(0);
        }, "end-with-parent");
        watch.setDaemon(true);
        watch.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: WebSites <port> <folder> [<server.p12> [<password>]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        SSLSocketFactory tls = null;
        if (args.length > 2) {
            char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        }
        WebSites sites = new WebSites(root, tls);
        endWithParent();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("WebSites listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> sites.handle(socket), "WebSites-" + socket.getPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void handle(Socket socket) {
        Socket current = socket;
        String doing = "reading a request";
        try {
            socket.setSoTimeout(30_000);
            List<String> head = readHead(socket.getInputStream());
            if (head == null) return;
            String[] line = requestLine(head.get(0));
            if (line == null) {
                answer(socket.getOutputStream(), "?", "?", 400, "text/plain", text("bad request line\n"));
                return;
            }
            if (line[0].equals("CONNECT")) {
                String authority = line[1];
                if (tls == null) {
                    answer(socket.getOutputStream(), "CONNECT", authority, 501, "text/plain", text("no https here\n"));
                    return;
                }
                OutputStream out = socket.getOutputStream();
                // A real CONNECT proxy opens a tunnel to the named host and relays bytes both
                // ways; this one opens no outgoing connection, so no real site is ever reached and
                // only files under the folder can answer.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(socket, null, true);
                ssl.setUseClientMode(false);
                current = ssl;
                doing = "CONNECT " + authority;
                head = readHead(ssl.getInputStream());
                if (head == null) return;
                line = requestLine(head.get(0));
                if (line == null) {
                    answer(ssl.getOutputStream(), "?", "?", 400, "text/plain", text("bad request line\n"));
                    return;
                }
                serve(ssl, head, line, "https", authority);
            } else {
                String target = line[1];
                String hostPart = header(head, "Host");
                if (target.regionMatches(true, 0, "http://", 0, 7)) {
                    int slash = target.indexOf('/', 7);
                    hostPart = target.substring(7, slash < 0 ? target.length() : slash);
                    line[1] = slash < 0 ? "/" : target.substring(slash);
                }
                if (hostPart == null || !line[1].startsWith("/")) {
                    answer(socket.getOutputStream(), line[0], target, 400, "text/plain", text("no host\n"));
                    return;
                }
                serve(socket, head, line, "http", hostPart);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("WebSites: " + doing + ": " + e);
        } finally {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Answers one request (its head already read) for host[:port] of the URL.
    private void serve(Socket socket, List<String> head, String[] line, String scheme, String authority)
            throws IOException {
        String method = line[0];
        String shown = authority.replaceFirst(scheme.equals("https") ? ":443$" : ":80$", "");
        String url = scheme + "://" + shown + line[1];
        String site = siteFolder(authority);
        dropBody(socket.getInputStream(), head);
        OutputStream out = socket.getOutputStream();
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            answer(out, method, url, 501, "text/plain", text("method not served\n"));
            return;
        }
        if (site.equals("api.discogs.com")) { // the Discogs API's own paths (DiscogsApi.java)
            DiscogsApi.Answer api = DiscogsApi.answer(root.resolve(site), method, line[1], header(head, "Authorization"));
            if (api != null) {
                // The API's answer is served even for POST with its body already dropped, so a
                // posted request gets the same answer that a GET of that path would.
                answer(out, method, url, api.status, api.type, api.body, "DiscogsApi");
                return;
            }
        }
        Path file = find(site, line[1]);
        if (file == null) {
            answer(out, method, url, 404, "text/plain", text("not found: " + url + "\n"));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = contentType(file, body);
        if (method.equals("HEAD")) {
            answerHead(out, method, url, 200, type, body.length, root.relativize(file).toString());
        } else {
            // POST is answered with the same stored file as GET, since its body was read and
            // thrown away; a real site would act on the posted data.
            answer(out, method, url, 200, type, body, root.relativize(file).toString());
        }
    }

    // <folder>/<site>/<path>[?<query>], or null when there is no such file.
    private Path find(String site, String target) {
        int question = target.indexOf('?');
        String rawPath = question < 0 ? target : target.substring(0, question);
        int hash = rawPath.indexOf('#');
        if (hash >= 0) rawPath = rawPath.substring(0, hash);
        String path = percentDecode(rawPath);
        if (path.endsWith("/")) path = path + "_index";
        List<String> names = new ArrayList<>();
        if (question >= 0) {
            String query = target.substring(question + 1);
            names.add(path + "?" + query);
            String decoded = percentDecode(query);
            if (!decoded.equals(query)) names.add(path + "?" + decoded);
        }
        names.add(path);
        Path siteFolder = root.resolve(site).normalize();
        for (String name : names) {
            Path file = siteFolder.resolve(name.substring(1)).normalize();
            if (!file.startsWith(siteFolder)) continue; // no "/../" out of the site's folder
            if (Files.isDirectory(file)) file = file.resolve("_index");
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    private static String contentType(Path file, byte[] body) {
        String name = file.getFileName().toString();
        int question = name.indexOf('?');
        if (question >= 0) name = name.substring(0, question);
        if (name.equals("_index")) return "text/html";
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": case "htm": return "text/html";
            case "json": return "application/json";
            case "xml": case "xsl": case "rss": return "text/xml";
            case "txt": return "text/plain";
            case "mp3": return "audio/mpeg";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            default:
        }
        // No known extension (say /database/search?...): judge by the first character.
        int i = 0;
        while (i < body.length && i < 64 && Character.isWhitespace(body[i])) i++;
        if (i < body.length && (body[i] == '{' || body[i] == '[')) return "application/json";
        if (i + 5 <= body.length && new String(body, i, 5, StandardCharsets.ISO_8859_1).equals("<?xml")) return "text/xml";
        if (i < body.length && body[i] == '<') return "text/html";
        return "application/octet-stream";
    }

    private static void answer(OutputStream out, String method, String url, int status, String type, byte[] body)
            throws IOException {
        answer(out, method, url, status, type, body, "");
    }

    private static void answer(OutputStream out, String method, String url, int status, String type, byte[] body,
            String file) throws IOException {
        answerHead(out, method, url, status, type, body.length, file);
        out.write(body);
        out.flush();
    }

    private static void answerHead(OutputStream out, String method, String url, int status, String type, int length,
            String file) throws IOException {
        // Only 200, 400, 401 and 404 get their own reason phrase; any other status, such as one
        // that DiscogsApi may return, is sent as "Not Implemented", unlike a real server, which
        // sends the phrase for that status.
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 400 ? "Bad Request"
                : status == 401 ? "Unauthorized" : "Not Implemented";
        // Every answer says Connection: close and handle closes the socket after one request, so
        // unlike a real HTTP/1.1 server there is no keep-alive, and each request from the app
        // arrives on a new connection.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        System.err.println("WebSites: " + method + " " + url + " -> " + status + (file.isEmpty() ? "" : " " + file));
    }

    // The request head, one line per entry without CR LF, read byte by byte so that nothing after
    // the empty line is consumed; null when the connection ends first.
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        while (true) {
            int b = in.read();
            if (b < 0) return null;
            if (++total > 65536) throw new IOException("request head too long");
            if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
                line.reset();
                if (text.isEmpty()) {
                    if (lines.isEmpty()) continue; // stray empty line before a request
                    return lines;
                }
                lines.add(text);
            } else {
                line.write(b);
            }
        }
    }

    // {method, target, version}; the target may hold spaces when a client sent them unescaped.
    private static String[] requestLine(String line) {
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        if (first <= 0 || last <= first || !line.startsWith("HTTP/", last + 1)) return null;
        return new String[] {line.substring(0, first).toUpperCase(Locale.ROOT), line.substring(first + 1, last).trim(),
            line.substring(last + 1)};
    }

    private static String header(List<String> head, String name) {
        for (int i = 1; i < head.size(); i++) {
            String line = head.get(i);
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    // Reads and drops a request body (Content-Length or chunked), so closing does not reset.
    private static void dropBody(InputStream in, List<String> head) throws IOException {
        String encoding = header(head, "Transfer-Encoding");
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String size = readLine(in);
                int semicolon = size.indexOf(';');
                long length = Long.parseLong((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
                if (length == 0) {
                    while (!readLine(in).isEmpty()) {
                        // trailers
                    }
                    return;
                }
                skip(in, length);
                readLine(in);
            }
        }
        String length = header(head, "Content-Length");
        if (length != null) skip(in, Long.parseLong(length.trim()));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("body ended early");
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void skip(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) throw new IOException("body ended early");
            count -= n;
        }
    }

    // "Host:443" -> "host"; "host:8000" -> "host_8000" (the site's folder name).
    private static String siteFolder(String authority) {
        String host = authority.toLowerCase(Locale.ROOT);
        String port = null;
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (port == null || port.isEmpty() || port.equals("80") || port.equals("443")) {
            return host;
        }
        return host + "_" + port;
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += Character.charCount(c) - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
