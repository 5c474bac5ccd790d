/*
 * Converts the local bookmarks, history, settings, key-value store and user scripts to and from
 * per-part JSON strings for the sync server. export builds a map from part name to JSON text;
 * restore reads an object holding those same strings, writes each part that is present over the
 * local data and reports whether the scripts were saved. typed and untyped carry the settings'
 * Java value types through JSON, which on its own would not tell an int from a long or a float.
 */
package app.browser.data.backup;

import androidx.core.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.browser.core.UserScripts;
import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;
import app.browser.data.model.HistoryItem;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.bookmarks.BookmarkRepository;
import app.main.data.history.HistoryRepository;
import common.log.Logger;
import lib.common.storage.PrefsStore;

/**
 * The data the sync server keeps for an account, one text (JSON) per part: "bookmark",
 * "history", "settings", "store" and "scripts". The server hands the parts back as one JSON
 * object, which restore writes over the local data.
 */
public final class BackupHelper {

    private BackupHelper() {
    }

    /**
     * The parts of the local data; the settings (all but the sync account's) only with
     * withSettings. The database is the bookmarks' (given as bookmarks).
     */
    public static Map<String, String> export(AppSettingsHolder settings, BookmarkRepository bookmarks,
                                             HistoryRepository history, PrefsStore store,
                                             UserScripts scripts, BookmarkRepository database,
                                             boolean withSettings) {
        Map<String, String> parts = new HashMap<>();
        try {
            JSONArray folders = new JSONArray();
            for (FolderItem folder : bookmarks.getFolders()) {
                // Each folder becomes [id, title, parentId]; restore reads these positions back in
                // the same order into the FolderItem constructor, so the two must stay in step.
                folders.put(new JSONArray().put(folder.getId()).put(folder.getTitle())
                        .put(folder.getParentId()));
            }
            JSONArray marks = new JSONArray();
            for (BookmarkItem mark : bookmarks.getBookmarks()) {
                // Bookmarks are written as [title, url, folderId] without their id; restore
                // rebuilds them with a null id.
                marks.put(new JSONArray().put(mark.getTitle()).put(mark.getUrl())
                        .put(mark.getFolderId()));
            }
            parts.put("bookmark", new JSONObject().put("folders", folders).put("bookmarks", marks)
                    .toString());
            JSONArray visits = new JSONArray();
            for (HistoryItem item : history.getAll()) {
                // One [url, title, time] array per visit, time in milliseconds as HistoryItem
                // keeps it.
                visits.put(new JSONArray().put(item.getUrl()).put(item.getTitle())
                        .put(item.getTime()));
            }
            parts.put("history", visits.toString());
            if (withSettings) {
                // The settings go through typed so restore can rebuild each value with the same
                // Java type.
                parts.put("settings", typed(settings.getAll()).toString());
            }
            // The store map becomes a plain JSON object; restore reads every value back with
            // getString.
            parts.put("store", new JSONObject(store.getAll()).toString());
            parts.put("scripts", scripts.getText());
        } catch (JSONException e) {
            // Rethrown unchecked, so a JSON failure stops the export instead of returning a map
            // with parts missing.
            throw new IllegalStateException(e);
        }
        return parts;
    }

    /**
     * Writes each part of the server's reply over the local data; false when the reply is not
     * the data (or is damaged), and then nothing is changed.
     */
    public static boolean restore(AppSettingsHolder settings, BookmarkRepository bookmarks,
                                  HistoryRepository history, PrefsStore store, UserScripts scripts,
                                  BookmarkRepository database, String reply) {
        try {
            JSONObject parts = new JSONObject(reply);
            // The four JSON parts are parsed here, before anything is written, so a reply or part
            // that is not valid JSON fails with no change. Each part is itself a JSON string
            // inside the reply, hence getString followed by a second parse; a missing part stays
            // null and is skipped below.
            JSONObject bookmarkPart = parts.has("bookmark")
                    ? new JSONObject(parts.getString("bookmark")) : null;
            JSONArray visits = parts.has("history") ? new JSONArray(parts.getString("history")) : null;
            JSONObject settingsPart = parts.has("settings")
                    ? new JSONObject(parts.getString("settings")) : null;
            JSONObject storePart = parts.has("store") ? new JSONObject(parts.getString("store")) : null;
            if (bookmarkPart != null) {
                // Both lists are built in full before clear, so a malformed folder or bookmark
                // entry throws while the existing bookmarks are still there.
                List<FolderItem> folders = new ArrayList<>();
                JSONArray list = bookmarkPart.getJSONArray("folders");
                for (int i = 0; i < list.length(); i++) {
                    JSONArray f = list.getJSONArray(i);
                    folders.add(new FolderItem(f.getString(0), f.getString(1), f.getString(2)));
                }
                List<BookmarkItem> marks = new ArrayList<>();
                list = bookmarkPart.getJSONArray("bookmarks");
                for (int i = 0; i < list.length(); i++) {
                    JSONArray b = list.getJSONArray(i);
                    marks.add(new BookmarkItem(null, b.getString(0), b.getString(1), b.getString(2)));
                }
                // Clearing first makes the bookmark restore a replacement rather than a merge.
                bookmarks.clear();
                bookmarks.importAll(new Pair<>(folders, marks));
            }
            if (visits != null) {
                // History is replaced as well; each visit keeps the time it had in the reply.
                history.clear();
                for (int i = 0; i < visits.length(); i++) {
                    JSONArray v = visits.getJSONArray(i);
                    history.add(v.getString(0), v.getString(1), v.getLong(2));
                }
            }
            if (settingsPart != null) {
                // Only the keys present in the reply are passed to putAll; the part is already
                // typed so values regain their kinds.
                settings.putAll(untyped(settingsPart));
            }
            if (storePart != null) {
                for (Iterator<String> keys = storePart.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Entries are written one by one without clearing, so local keys missing from
                    // the reply keep their values.
                    store.putString(key, storePart.getString(key));
                }
            }
            // Without a scripts part the restore counts as successful and the scripts in use are
            // left as they are.
            if (!parts.has("scripts")) {
                return true;
            }
            // The result reflects only this save; the earlier parts are already written whatever
            // it returns.
            boolean saved = scripts.save(parts.getString("scripts"));
            // Every restore (account, backup file, old format) puts the restored scripts in use.
            scripts.reload();
            return saved;
        } catch (JSONException e) {
            // Any JSON parse or type error in the reply is logged at debug level and reported as
            // false.
            Logger.debug(e);
            return false;
        }
    }

    /** The values with their kinds kept: each is [kind, value], kind one of b, i, l, f, s. */
    public static JSONObject typed(Map<String, ?> values) throws JSONException {
        // Example: {zoom=true, size=14, id=5L, scale=1.5f, name=x} becomes
        // {"zoom":["b","true"],"size":["i","14"],"id":["l","5"],"scale":["f","1.5"],"name":["s","x"]}.
        // Any other type, a Double or a string set included, falls to s and keeps only its text.
        JSONObject typed = new JSONObject();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            String kind = value instanceof Boolean ? "b" : value instanceof Integer ? "i"
                    : value instanceof Long ? "l" : value instanceof Float ? "f" : "s";
            typed.put(entry.getKey(), new JSONArray().put(kind).put(String.valueOf(value)));
        }
        return typed;
    }

    /**
     * Reverses typed: the kind letter picks the parse, and an unknown letter keeps the text as a
     * String; a text that is not a number for i, l or f throws NumberFormatException.
     */
    public static Map<String, Object> untyped(JSONObject typed) throws JSONException {
        Map<String, Object> values = new HashMap<>();
        for (Iterator<String> keys = typed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String kind = typed.getJSONArray(key).getString(0);
            String text = typed.getJSONArray(key).getString(1);
            // Boolean.valueOf gives true only for the text true in any case, and false for
            // anything else.
            values.put(key, kind.equals("b") ? (Object) Boolean.valueOf(text)
                    : kind.equals("i") ? (Object) Integer.valueOf(text)
                    : kind.equals("l") ? (Object) Long.valueOf(text)
                    : kind.equals("f") ? (Object) Float.valueOf(text) : text);
        }
        return values;
    }
}
