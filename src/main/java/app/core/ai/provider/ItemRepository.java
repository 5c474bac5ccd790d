/*
 * Stores services in one SQLite table and runs chat requests. Provider fields map to columns in
 * values and back in read, in the fixed COLUMNS order, with the models kept as one newline-joined
 * string. request starts a Request on a new thread and remembers it as current. The Request posts
 * JSON, reads a plain JSON reply or an event stream, and reports the text so far until cancel sets
 * its flag. Results arrive on the request thread, so callers must switch threads themselves.
 */
package app.core.ai.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The AI services the user added, in SQLite, and the client that sends a chat to one of them:
 * an OpenAI-style chat-completions request to the service's base URL + "/chat/completions" (a
 * URL that already ends with it is the endpoint itself), whose streamed reply is handed to the callback part by part. One request runs at a time as far
 * as {@link #cancelRequest()} is concerned: it ends the latest one.
 */
public class ItemRepository {

    /**
     * Appended to the base URL unless the URL already ends with it.
     */
    private static final String ENDPOINT = "/chat/completions";
    /**
     * read takes columns by index, so this order must match it.
     */
    private static final String[] COLUMNS =
            {"id", "name", "url", "api_key", "models", "position", "created", "updated"};

    private final SQLiteOpenHelper helper;
    /**
     * Volatile because cancelRequest may run on a different thread from request; only the latest
     * request is held.
     */
    private volatile Request current;

    public ItemRepository(Context context) {
        helper = new SQLiteOpenHelper(context, "providers.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE providers (id TEXT PRIMARY KEY, name TEXT, url TEXT,"
                        + " api_key TEXT, models TEXT, position INTEGER, created INTEGER,"
                        + " updated INTEGER)");
            }

            // The schema is at its first version, so there is nothing to migrate.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The stored service with this id, or null. */
    public Provider get(String id) {
        try (Cursor cursor = helper.getReadableDatabase().query("providers", COLUMNS, "id = ?",
                new String[]{id}, null, null, null)) {
            // id is the primary key, so at most one row matches.
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /** Every stored service, in their order, then oldest first. */
    public List<Provider> getAll() {
        List<Provider> list = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("providers", COLUMNS, null, null,
                null, null, "position, created")) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    public Boolean add(Provider provider) {
        // insert returns -1 on failure, for example a duplicate id under the primary key.
        return helper.getWritableDatabase().insert("providers", null, values(provider)) != -1;
    }

    /** Stores the service under the given id, which the copy itself need not carry. */
    public Boolean update(String id, Provider provider) {
        // The id is set on the given object itself, so the caller's Provider changes too.
        provider.setId(id);
        // True only when a row with that id existed; no row is created.
        return helper.getWritableDatabase().update("providers", values(provider), "id = ?",
                new String[]{id}) > 0;
    }

    private static ContentValues values(Provider provider) {
        ContentValues values = new ContentValues();
        values.put("id", provider.getId());
        values.put("name", provider.getName());
        values.put("url", provider.getUrl());
        values.put("api_key", provider.getApiKey());
        // Models are joined by newlines, so [a, b] becomes "a\nb"; read splits them back, so a
        // model name must not contain a newline.
        values.put("models", TextUtils.join("\n", provider.getModels()));
        values.put("position", provider.getOrder());
        values.put("created", provider.getCreatedAt());
        values.put("updated", provider.getUpdatedAt());
        return values;
    }

    private static Provider read(Cursor cursor) {
        Provider provider = new Provider();
        provider.setId(cursor.getString(0));
        provider.setName(cursor.getString(1));
        provider.setUrl(cursor.getString(2));
        provider.setApiKey(cursor.getString(3));
        String models = cursor.getString(4);
        // Null or empty stored text gives an empty, modifiable list; "a\nb" gives [a, b].
        provider.setModels(TextUtils.isEmpty(models)
                ? new ArrayList<>() : new ArrayList<>(Arrays.asList(models.split("\n"))));
        provider.setOrder(cursor.getInt(5));
        provider.setCreatedAt(cursor.getLong(6));
        provider.setUpdatedAt(cursor.getLong(7));
        return provider;
    }

    /** Sends the messages to the service's model on a thread of its own; see TestCallback. */
    public void request(List<ChatMessage> messages, Provider provider, String model,
                        TestCallback callback) {
        Request request = new Request(messages, provider, model, callback);
        current = request;
        new Thread(request, "chat-request").start();
    }

    /** Ends the latest request; its callback hears nothing more. */
    public void cancelRequest() {
        Request request = current;
        if (request != null) {
            request.cancel();
        }
    }

    private static final class Request implements Runnable {
        private final List<ChatMessage> messages;
        private final Provider provider;
        private final String model;
        private final TestCallback callback;
        /**
         * Taken when the Request is built; the elapsed time in each result counts from here.
         */
        private final long start = System.currentTimeMillis();
        private volatile boolean cancelled;
        /**
         * Set once the connection is open, so cancel can disconnect it from another thread and
         * unblock a read in run.
         */
        private volatile HttpURLConnection connection;

        Request(List<ChatMessage> messages, Provider provider, String model, TestCallback callback) {
            this.messages = messages;
            this.provider = provider;
            this.model = model;
            this.callback = callback;
        }

        void cancel() {
            // The flag is set first, so whatever exception the disconnect causes in run is not
            // reported.
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        private void report(boolean success, boolean done, String text) {
            // After cancel nothing reaches the callback, including the final done result.
            if (!cancelled) {
                callback.onResult(new TestResult(success, done, text, model,
                        System.currentTimeMillis() - start));
            }
        }

        @Override
        public void run() {
            try {
                JSONArray list = new JSONArray();
                for (ChatMessage message : messages) {
                    list.put(new JSONObject().put("role", message.getRole())
                            .put("content", message.getContent()));
                }
                // Setting stream to true asks for a server-sent-events reply.
                byte[] body = new JSONObject().put("model", model).put("messages", list)
                        .put("stream", true).toString().getBytes(StandardCharsets.UTF_8);
                String url = provider.getUrl();
                // A base ending in "/v1" becomes ".../v1/chat/completions", while a URL already
                // ending in "/chat/completions" is used as is.
                HttpURLConnection http = (HttpURLConnection) new URL(url.endsWith(ENDPOINT) ? url
                        : url + ENDPOINT).openConnection();
                connection = http;
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Authorization", "Bearer " + provider.getApiKey());
                http.setRequestProperty("Content-Type", "application/json");
                http.setRequestProperty("Accept", "text/event-stream");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body);
                }
                int code = http.getResponseCode();
                // Any status outside 200–299 ends the request with a single failed, done result.
                if (code / 100 != 2) {
                    report(false, true, errorText(code, http.getErrorStream()));
                    return;
                }
                String type = http.getContentType();
                // A service that answers with plain JSON despite stream is read whole, and the
                // text is taken from choices[0].message.content.
                if (type != null && type.startsWith("application/json")) {
                    JSONObject reply = new JSONObject(readAll(http.getInputStream()));
                    report(true, true, reply.getJSONArray("choices").getJSONObject(0)
                            .getJSONObject("message").optString("content"));
                    return;
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // The loop ends on cancel, end of stream or [DONE]; lines without "data:",
                    // such as blank separators, are skipped.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        if (!line.startsWith("data:")) {
                            continue;
                        }
                        String data = line.substring(5).trim();
                        if (data.equals("[DONE]")) {
                            break;
                        }
                        // Each event carries a delta; optString gives "" when content is missing,
                        // as in a chunk carrying only a role.
                        String part = new JSONObject(data).getJSONArray("choices")
                                .getJSONObject(0).getJSONObject("delta").optString("content");
                        if (!part.isEmpty()) {
                            text.append(part);
                            // Each report carries the whole text so far: the parts "He" and "llo"
                            // report "He", then "Hello".
                            report(true, false, text.toString());
                        }
                    }
                }
                // The final done result repeats the full text; a stream with no parts ends done
                // with empty text.
                report(true, true, text.toString());
            } catch (IOException | JSONException | RuntimeException e) {
                // Any failure, including a malformed chunk, ends with one failed, done result
                // carrying the exception message, or "null" when it has none.
                report(false, true, String.valueOf(e.getMessage()));
            }
        }

        /** The "error.message" of the answer, else the HTTP status. */
        private static String errorText(int code, InputStream stream) {
            try {
                // Reads an OpenAI-style error body; if it is missing, unreadable or shaped
                // differently, including a null stream, "HTTP " and the status code are used.
                return new JSONObject(readAll(stream)).getJSONObject("error").getString("message");
            } catch (IOException | JSONException | RuntimeException e) {
                return "HTTP " + code;
            }
        }

        private static String readAll(InputStream stream) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the end of the stream (-1), and the stream is closed here.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            stream.close();
            return bytes.toString("UTF-8");
        }
    }
}
