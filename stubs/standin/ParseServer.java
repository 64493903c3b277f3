// Stand-in for the app's Parse back end (a Parse Server with its cloud code), which is not served:
// it answers the REST calls parse-android 1.13.1 makes, under the mount path /parse/.
//
//   java -cp app/target/classes standin.ParseServer <port> [<data.json>]
//
// POST /parse/classes/<Class>            creates an object: 201 {"objectId","createdAt"}. An
//                                        _Installation whose installationId is already stored is
//                                        updated instead (200), as Parse Server does.
// PUT  /parse/classes/<Class>/<id>       updates it: 200 {"updatedAt"}; 404 code 101 if unknown.
// GET  /parse/classes/<Class>/<id>       the stored object.
// DELETE /parse/purge/<Class>            removes every object of the class.
// POST /parse/functions/get<Class>ByAppIdentifier  {"result": [objects]}: the stored objects of
//                                        <Class> (getPower40ByAppIdentifier: Power40,
//                                        getCoversByAppIdentifier: Covers) whose appIdentifier and
//                                        appCertificate equal the call's parameters, in the order
//                                        stored, each encoded as {"__type":"Object","className",...}.
//                                        Other names: 400 code 141.
// Field values are kept as the client encodes them ({"__type":"Date",...} and so on); the
// operations {"__op":"Delete"}, "Increment", "Add", "AddUnique" and "Remove" are applied.
// Objects are kept in memory and, when a data file is given, read from it at start (created when
// missing) and written back after each change: {"<Class>": [ {fields...}, ... ], ...}; objects of
// the file without objectId, createdAt or updatedAt get them at load. Port 0 picks a free port; the
// port is printed as "ParseServer listening on 127.0.0.1:<port>". One line per request to stderr.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParseServer {
    private static final Pattern FUNCTION = Pattern.compile("get(\\w+)ByAppIdentifier");
    private final Map<String, List<Map<String, Object>>> classes = new LinkedHashMap<>();
    private final Path file; // null: memory only
    private final SecureRandom random = new SecureRandom();

    private ParseServer(Path file) throws IOException {
        this.file = file;
        if (file != null && Files.exists(file)) {
            Map<String, Object> data = Json.object(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                for (Object object : (List<?>) entry.getValue()) {
                    Map<String, Object> fields = Json.cast(object);
                    fields.putIfAbsent("objectId", newId());
                    fields.putIfAbsent("createdAt", now());
                    fields.putIfAbsent("updatedAt", fields.get("createdAt"));
                    objects(entry.getKey()).add(fields);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ParseServer <port> [<data.json>]");
            System.exit(2);
        }
        ParseServer parse = new ParseServer(args.length > 1 ? Paths.get(args[1]) : null);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 50);
        server.createContext("/parse/", parse::handle);
        server.start();
        WebSites.endWithParent();
        System.out.println("ParseServer listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    /**
     * Request headers are never read, so no application ID, client key, master key or session
     * token is checked. Parse Server answers 403 when the application ID is missing or wrong.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/parse/".length()).split("/");
        int status;
        Object answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            synchronized (this) {
                Object[] result = answer(method, path, text.trim().isEmpty() ? new LinkedHashMap<>() : Json.object(text));
                status = (Integer) result[0];
                answer = result[1];
            }
        } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
            status = 400;
            answer = error(107, "Invalid JSON: " + e.getMessage());
        }
        System.err.println(method + " " + exchange.getRequestURI() + " " + status);
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(out);
        }
    }

    private Object[] answer(String method, String[] path, Map<String, Object> body) throws IOException {
        // Any class name is accepted and its class created on first use. Parse Server rejects
        // class names that are not valid identifiers.
        if (path.length == 2 && path[0].equals("classes") && method.equals("POST")) {
            Map<String, Object> object = path[1].equals("_Installation") && body.get("installationId") != null
                    ? find(path[1], "installationId", body.get("installationId")) : null;
            if (object != null) {
                return new Object[] {200, update(object, body)};
            }
            object = new LinkedHashMap<>();
            object.put("objectId", newId());
            object.put("createdAt", now());
            object.put("updatedAt", object.get("createdAt"));
            apply(object, body);
            objects(path[1]).add(object);
            save();
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("objectId", object.get("objectId"));
            created.put("createdAt", object.get("createdAt"));
            // This created answer carries no Location header. Parse Server sends the new object's
            // URL in one alongside the 201.
            return new Object[] {201, created};
        }
        if (path.length == 3 && path[0].equals("classes") && (method.equals("PUT") || method.equals("GET"))) {
            Map<String, Object> object = find(path[1], "objectId", path[2]);
            if (object == null) {
                return new Object[] {404, error(101, "Object not found.")};
            }
            return new Object[] {200, method.equals("GET") ? object : update(object, body)};
        }
        // The purge runs for any caller here. Parse Server allows it only with the master key.
        if (path.length == 2 && path[0].equals("purge") && method.equals("DELETE")) {
            classes.remove(path[1]);
            save();
            return new Object[] {200, new LinkedHashMap<>()};
        }
        if (path.length == 2 && path[0].equals("functions") && method.equals("POST")) {
            Matcher function = FUNCTION.matcher(path[1]);
            if (!function.matches()) {
                return new Object[] {400, error(141, "Invalid function: \"" + path[1] + "\"")};
            }
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> object : objects(function.group(1))) {
                if (equal(object.get("appIdentifier"), body.get("appIdentifier"))
                        && equal(object.get("appCertificate"), body.get("appCertificate"))) {
                    Map<String, Object> encoded = new LinkedHashMap<>();
                    encoded.put("__type", "Object");
                    encoded.put("className", function.group(1));
                    encoded.putAll(object);
                    result.add(encoded);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("result", result);
            return new Object[] {200, answer};
        }
        // Queries (GET /parse/classes/<Class> with no id), /parse/batch and every other route
        // Parse Server serves fall through to this 404 code 119 here.
        return new Object[] {404, error(119, "Unknown call: " + method + " /parse/" + String.join("/", path))};
    }

    /** A missing parameter matches nothing, so objects are never returned for a null identity. */
    private static boolean equal(Object stored, Object given) {
        return stored != null && stored.equals(given);
    }

    private Map<String, Object> update(Map<String, Object> object, Map<String, Object> body) throws IOException {
        apply(object, body);
        object.put("updatedAt", now());
        save();
        Map<String, Object> updated = new LinkedHashMap<>();
        updated.put("updatedAt", object.get("updatedAt"));
        return updated;
    }

    private static void apply(Map<String, Object> object, Map<String, Object> body) {
        for (Map.Entry<String, Object> field : body.entrySet()) {
            String key = field.getKey();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) {
                continue;
            }
            Object value = field.getValue();
            Object op = value instanceof Map ? ((Map<?, ?>) value).get("__op") : null;
            if (op == null) {
                object.put(key, value);
            } else if (op.equals("Delete")) {
                object.remove(key);
            } else if (op.equals("Increment")) {
                Number old = (Number) object.getOrDefault(key, 0L);
                Number amount = (Number) ((Map<?, ?>) value).get("amount");
                object.put(key, old instanceof Long && amount instanceof Long
                        ? (Object) (old.longValue() + amount.longValue()) : (Object) (old.doubleValue() + amount.doubleValue()));
            } else {
                List<Object> list = object.get(key) instanceof List ? Json.cast(object.get(key)) : new ArrayList<>();
                for (Object item : (List<?>) ((Map<?, ?>) value).get("objects")) {
                    if (op.equals("Remove")) {
                        while (list.remove(item)) { }
                    } else if (op.equals("Add") || !list.contains(item)) {
                        list.add(item);
                    }
                }
                object.put(key, list);
            }
        }
    }

    private List<Map<String, Object>> objects(String className) {
        return classes.computeIfAbsent(className, name -> new ArrayList<>());
    }

    private Map<String, Object> find(String className, String key, Object value) {
        for (Map<String, Object> object : objects(className)) {
            if (value.equals(object.get(key))) {
                return object;
            }
        }
        return null;
    }

    private void save() throws IOException {
        if (file != null) {
            Files.write(file, Json.write(classes).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String newId() {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            id.append(letters.charAt(random.nextInt(letters.length())));
        }
        return id.toString();
    }

    private static String now() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date());
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("error", message);
        return error;
    }

    /** JSON to and from maps (kept in order), lists, strings, Long or Double, booleans and null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static <T> T cast(Object value) {
            return (T) value;
        }

        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length() || !(value instanceof Map)) {
                throw new IllegalArgumentException("not one JSON object");
            }
            return cast(value);
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private char next() {
            space();
            if (at >= text.length()) throw new IllegalArgumentException("unexpected end");
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("'" + c + "' expected at " + at);
            at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next() == '}') {
                    at++;
                    return map;
                }
                do {
                    if (next() != '"') throw new IllegalArgumentException("name expected at " + at);
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (comma());
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next() == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (comma());
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("value expected at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private boolean comma() {
            if (next() == ',') {
                at++;
                return true;
            }
            return false;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) throw new IllegalArgumentException("unterminated string");
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                for (Iterator<? extends Map.Entry<?, ?>> i = ((Map<?, ?>) value).entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry<?, ?> entry = i.next();
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    if (i.hasNext()) out.append(',');
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (Iterator<?> i = ((List<?>) value).iterator(); i.hasNext(); ) {
                    write(i.next(), out);
                    if (i.hasNext()) out.append(',');
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value); // numbers, booleans, null
            }
        }
    }
}
