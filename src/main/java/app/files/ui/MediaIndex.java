package app.files.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.browser.inject.FileRepositoryProvider;
import common.log.Logger;

/**
 * The downloads the system's media store holds (Android 10 and later) outside the current
 * download folder, for example those of an earlier folder. The listener hears of rows that come
 * and go. A row removed without its file is only hidden from the list.
 */
public class MediaIndex {

    /** Hears of media rows added or removed. */
    public interface Listener {
        void onMediaAdded(long id);

        void onMediaRemoved(long id);
    }

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED};

    private final Context context;
    private final Listener listener;
    private final SharedPreferences hidden;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            long id = uri == null ? -1 : parseId(uri);
            if (id < 0) {
                return;
            }
            if (find(id) != null) {
                listener.onMediaAdded(id);
            } else {
                listener.onMediaRemoved(id);
            }
        }
    };

    public MediaIndex(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        hidden = this.context.getSharedPreferences("media_hidden", Context.MODE_PRIVATE);
    }

    private static long parseId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Uri collection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : null;
    }

    public void init(Context context) {
        if (collection() != null) {
            context.getContentResolver().registerContentObserver(collection(), true, observer);
        }
    }

    public void release(Context context) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    public List<MediaEntry> getAll() {
        return query(null, null);
    }

    /** The row with this id, or null when it is gone. */
    public MediaEntry find(long id) {
        List<MediaEntry> found = query(MediaStore.MediaColumns._ID + " = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Deletes the row and its file, or hides the row only. */
    public void remove(long id, boolean deleteFile) {
        if (deleteFile && collection() != null) {
            context.getContentResolver().delete(ContentUris.withAppendedId(collection(), id), null, null);
        } else {
            Set<String> ids = new HashSet<>(hidden.getStringSet("ids", new HashSet<>()));
            ids.add(String.valueOf(id));
            hidden.edit().putStringSet("ids", ids).apply();
        }
    }

    private List<MediaEntry> query(String where, String[] args) {
        List<MediaEntry> entries = new ArrayList<>();
        Uri collection = collection();
        if (collection == null) {
            return entries;
        }
        String root = FileRepositoryProvider.instance().getRootPath();
        Set<String> hiddenIds = hidden.getStringSet("ids", new HashSet<>());
        try (Cursor c = context.getContentResolver().query(collection, COLUMNS, where, args, null)) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(1);
                if (hiddenIds.contains(c.getString(0)) || new File(root, name).exists()) {
                    continue;
                }
                MediaEntry entry = new MediaEntry();
                entry.setId(c.getLong(0));
                entry.setUri(ContentUris.withAppendedId(collection, c.getLong(0)));
                entry.setName(name);
                entry.setMimeType(c.getString(2));
                entry.setSize(c.getLong(3));
                entry.setCurrent(c.getLong(3));
                entry.setDate(c.getLong(4));
                entries.add(entry);
            }
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
        return entries;
    }
}
