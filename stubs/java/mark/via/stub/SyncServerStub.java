package mark.via.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.browser.common.util.HashUtils;

/**
 * STAND-IN for the sync server of the account page, which cannot be reached here: a small HTTP
 * server on the loopback address, at the port it is given (0 picks a free one). Sign-in is not
 * rebuilt: it knows only the accounts added to it, and refuses any other.
 * GET login?name=&psw= answers "0" (signed in) or "1" (refused); GET download?name=&psw= answers
 * the account's data as one JSON object of its parts, or "1"; POST upload with name, psw and the
 * parts keeps the parts, with op=delete it forgets them ("0", or status 403 when refused).
 * The password is sent in the app's hashed form (HashUtils).
 */
public final class SyncServerStub {

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> data = new ConcurrentHashMap<>();

    private SyncServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SyncServerStub start(int port) throws IOException {
        return new SyncServerStub(port);
    }

    /** The base address to give the app (its server-address setting). */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    /** Makes an account the server accepts. */
    public void addAccount(String name, String password) {
        passwords.put(name, HashUtils.hash(password));
    }

    /** The parts kept for the account (empty when none). */
    public Map<String, String> getData(String name) {
        return data.getOrDefault(name, new HashMap<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
        fields.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)));
        String name = fields.remove("name");
        boolean known = name != null && passwords.containsKey(name)
                && passwords.get(name).equals(fields.remove("psw"));
        String path = exchange.getRequestURI().getPath();
        String reply = known ? "0" : "1";
        int status = 200;
        // Only the path's ending is checked, so login and any other path not ending in download or
        // upload get the sign-in answer.
        if (path.endsWith("/download") && known) {
            reply = new JSONObject(getData(name)).toString();
        } else if (path.endsWith("/upload")) {
            if (!known) {
                status = 403;
            } else if ("delete".equals(fields.remove("op"))) {
                data.remove(name);
            } else {
                data.computeIfAbsent(name, key -> new ConcurrentHashMap<>()).putAll(fields);
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
