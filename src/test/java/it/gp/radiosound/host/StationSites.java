/*
 * Serves the station's web pages to tests from a separate JVM process. That process serves files
 * from a folder and listens on the port given by the sites.port property, with the certificate
 * from sites.certs. start launches it at most once per JVM and waits for it to listen; the
 * no-argument start first empties the folder named by sites.folder. serve maps a URL to a file
 * path under that folder, so a test writes a page and the server then answers it.
 */
package it.gp.radiosound.host;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The station's web sites for a test: stubs/standin/WebSites in its own JVM on the port the test
 * JVM's proxy settings name (app/pom.xml), serving the pages a test writes with {@link #serve}.
 */
public final class StationSites {

    /**
     * The running server, or null before the first start. It is guarded by the class lock through
     * the synchronized start.
     */
    private static Process server;

    private StationSites() {
    }

    /** Starts the server on the given folder (once per JVM) and empties the test folder. */
    public static synchronized void start(String folder) throws IOException, InterruptedException {
        // Only the first call launches a process. Later calls keep the running server, whatever
        // folder they name.
        if (server == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "-cp", System.getProperty("sites.classes"), "standin.WebSites",
                    System.getProperty("sites.port"), folder,
                    System.getProperty("sites.certs") + "/server.p12", "changeit")
                    .redirectErrorStream(true).redirectOutput(new File(folder + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            awaitListening(server, Paths.get(folder + ".log"));
        }
    }

    /** Waits until the server says it listens; its log tells why when it ends instead. */
    static void awaitListening(Process server, Path log) throws IOException, InterruptedException {
        // Polls the log every 100 ms until it contains "listening". If the process dies first, the
        // loop throws, pointing at the log, instead of waiting forever.
        while (!(Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("listening"))) {
            if (!server.isAlive()) {
                throw new IOException("the server ended, see " + log);
            }
            Thread.sleep(100);
        }
    }

    /** Starts the server on the tests' folder, emptied. */
    public static void start() throws IOException, InterruptedException {
        Path folder = Paths.get(System.getProperty("sites.folder"));
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order visits children before their directory, so each directory is
                // already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(folder);
        start(folder.toString());
    }

    /** Serves the given content at the URL (query included, as the server looks it up). */
    public static void serve(String url, byte[] content) throws IOException {
        URI uri = URI.create(url);
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + "_" + uri.getPort();
        String path = uri.getPath().endsWith("/") ? uri.getPath() + "_index" : uri.getPath();
        if (uri.getRawQuery() != null) {
            // The raw query becomes part of the file name, so ?a=1 and ?a=2 are two separate
            // files.
            path += "?" + uri.getRawQuery();
        }
        Path file = Paths.get(System.getProperty("sites.folder"), host, path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    public static void serve(String url, String content) throws IOException {
        serve(url, content.getBytes(StandardCharsets.UTF_8));
    }
}
