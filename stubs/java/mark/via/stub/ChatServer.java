package mark.via.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for an AI provider's chat-completions service, which cannot be reached here: a
 * loopback HTTP server at http://127.0.0.1:PORT/v1 answering POST /v1/chat/completions in the
 * OpenAI-compatible shape, streamed as the app's client asks (server-sent events, one word a
 * part). Its reply is worked out from the request: the model's
 * name and the last user message said back. A key other than its own gets 401.
 */
public final class ChatServer {

    private final HttpServer server;
    private final String key;
    private volatile long partDelay;

    private ChatServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", this::answer);
        server.start();
    }

    /** Starts the server on the port (0: any free one) accepting this API key. */
    public static ChatServer start(int port, String key) throws IOException {
        return new ChatServer(port, key);
    }

    /** The base URL a provider entry points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    /** Waits this long before each part of a streamed reply. */
    public void setPartDelay(long millis) {
        partDelay = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "application/json", new JSONObject().put("error",
                        new JSONObject().put("message", "Invalid API key")
                                .put("type", "invalid_request_error")
                                .put("code", "invalid_api_key")).toString());
                return;
            }
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String model = request.getString("model");
            JSONArray messages = request.getJSONArray("messages");
            String last = "";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getString("role").equals("user")) {
                    last = message.getString("content");
                }
            }
            String reply = model + " heard: " + last;
            // Streams for every request, whereas the OpenAI-compatible service sends one
            // chat.completion object unless the request sets stream to true.
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                String[] words = reply.split("(?<= )");
                for (String word : words) {
                    Thread.sleep(partDelay);
                    event(out, chunk(model, new JSONObject().put("content", word), null));
                }
                event(out, chunk(model, new JSONObject(), "stop"));
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "application/json", "{\"error\":{\"message\":\"Bad request\"}}");
        } catch (InterruptedException | IOException e) {
            exchange.close();
        }
    }

    private static String chunk(String model, JSONObject delta, String finish)
            throws JSONException {
        // Every chunk carries the fixed id chatcmpl-local and no created field, whereas the
        // service gives each completion its own id and a created time.
        return new JSONObject().put("id", "chatcmpl-local").put("object", "chat.completion.chunk")
                .put("model", model).put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("delta", delta)
                        .put("finish_reason", finish == null ? JSONObject.NULL : finish)))
                .toString();
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
