/*
 * Runs the Parse back end the app talks to as a separate JVM process and reaches it over its REST
 * API. The start methods launch the process at most once per test JVM, optionally preloaded from a
 * copy of a data file, then block until its log reports it is listening. store, get and purge each
 * go through call, which sends one HTTP request with an optional JSON body and parses the JSON
 * answer. They need start to have run first.
 */
package it.gp.radiosound.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The app's Parse back end for a test or the start: stubs/standin/ParseServer in its own JVM on
 * the port of parse_server_url (src/main/res/values/settings.xml), called over its REST API.
 */
public final class ParseBackEnd {

    /**
     * Its port, 1337, is the one start passes to the server, so this URL and the app's
     * parse_server_url must name the same port.
     */
    public static final String URL = "http://localhost:1337/parse/";
    /**
     * The running server, or null before the first start. It is guarded by the class lock through
     * the synchronized start.
     */
    private static Process server;

    private ParseBackEnd() {
    }

    /** Starts the server once, memory only. */
    public static void start() throws IOException, InterruptedException {
        start(null);
    }

    /** Starts the server once, preloaded with a copy of the given data file (target/parse-data.json). */
    public static synchronized void start(String preload) throws IOException, InterruptedException {
        int port = new URL(URL).getPort();
        // A second start returns without effect, even when it names a different preload file, so
        // the first call's data is what the server holds.
        if (server != null) {
            return;
        }
        // Launches the test JVM's own java binary, with the classpath from the sites.classes
        // property, which StationSites uses too.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder command = new ProcessBuilder(java, "-cp", System.getProperty("sites.classes"),
                "standin.ParseServer", String.valueOf(port));
        if (preload != null) {
            // The server is given a copy in target/, so the source data file stays as it was
            // whatever the server writes.
            File data = new File("target/parse-data.json");
            Files.copy(Paths.get(preload), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            command.command().add(data.getPath());
        }
        File log = new File("target/parse-server.log");
        // The old log is deleted first; otherwise awaitListening could find the previous run's
        // "listening" line and return before this server is up.
        log.delete();
        server = command.redirectErrorStream(true).redirectOutput(log).start();
        // The shutdown hook destroys the server when the test JVM exits, since no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        StationSites.awaitListening(server, log.toPath());
    }

    /** Stores an object of the class (POST /classes/Class); returns its objectId. */
    public static String store(String className, JSONObject fields) throws IOException, JSONException {
        return call("POST", "classes/" + className, fields.toString()).getString("objectId");
    }

    /** The stored object (GET /classes/Class/objectId). */
    public static JSONObject get(String className, String objectId) throws IOException, JSONException {
        return call("GET", "classes/" + className + "/" + objectId, null);
    }

    /** Removes every stored object of the class (DELETE /purge/Class). */
    public static void purge(String className) throws IOException, JSONException {
        call("DELETE", "purge/" + className, null);
    }

    /**
     * Throws IOException on any status of 300 or more, naming the method, path and code. For
     * example, a GET of a missing object throws instead of returning JSON.
     */
    private static JSONObject call(String method, String path, String body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 300) {
            throw new IOException(method + " " + path + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A read of -1 at end of stream ends the loop. The bytes are gathered before being
            // decoded as UTF-8, so a multi-byte character split across two reads is still decoded
            // correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
