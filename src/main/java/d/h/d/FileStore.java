/*
 * Keeps download records in the "files" table of downloads.db and runs their transfers on a pool
 * of three daemon threads. start marks an id in running and hands fetch to the pool. fetch creates
 * or measures the target document, asks for the rest with a Range header, writes it, and ends
 * through setState, which saves the record, clears running and posts the change. stopping is the
 * pause signal: toggle and delete put an id in it, and the fetch loop takes it out at its next
 * read. Listeners get copies on the main thread.
 */
package d.h.d;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.main.common.util.DocumentFiles;
import d.h.d.e.e.FileEntry;
import d.h.d.h.ItemListener;
import d.h.d.h.ProgressListener;
import mark.vib.R;

/**
 * The download records (in SQLite) and the engine that fetches them over HTTP into their folder.
 * A download resumes where its document ends (a Range request); a server that ignores the range
 * sends the whole file again. Progress and state changes reach the listeners on the main thread,
 * and the end of a download is shown as a notification with the record's id.
 */
public class FileStore {

    private static final String TABLE = "files";
    private static final String CHANNEL = "downloads";
    /**
     * query reads columns by position in this order, so a new column must be added at the same
     * place here, in onCreate and in query.
     */
    private static final String[] COLUMNS = {"id", "name", "parent", "path", "uri", "mime", "type",
        "date", "size", "current", "status", "priority", "linked", "message"};

    private final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * At most three downloads transfer at once; further starts wait in the pool's queue while
     * already marked running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "download");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids with a fetch queued or in progress; start uses the result of add to refuse a second run
     * of one id.
     */
    private final Set<Long> running = ConcurrentHashMap.newKeySet();
    /**
     * Ids asked to pause; the fetch loop removes its id when it sees it, and start clears a
     * leftover mark so a new run is not stopped at once.
     */
    private final Set<Long> stopping = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write lists let listeners be added or removed while a posted callback iterates them.
     */
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final List<ItemListener> itemListeners = new CopyOnWriteArrayList<>();

    public FileStore(Context context) {
        this.context = context.getApplicationContext();
        helper = new SQLiteOpenHelper(this.context, "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " parent TEXT, path TEXT, uri TEXT, mime TEXT, type INTEGER, date INTEGER,"
                    + " size INTEGER, current INTEGER, status INTEGER, priority INTEGER,"
                    + " linked INTEGER, message TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    // Records.

    /** Adds the record; its new id, or -1. */
    public long insert(FileEntry entry) {
        // SQLiteDatabase.insert gives -1 on failure; values leaves id out and the entry is not
        // given the new id, so set it before calling update.
        return helper.getWritableDatabase().insert(TABLE, null, values(entry));
    }

    public void update(FileEntry entry) {
        // Writes every column but id, matched on the entry's id; an entry with no matching row
        // changes nothing.
        helper.getWritableDatabase().update(TABLE, values(entry), "id = ?",
            new String[]{String.valueOf(entry.getId())});
    }

    /** Removes the record (stopping its download); true when there was one. */
    public boolean delete(long id) {
        // The mark is set before the row goes, so a running fetch pauses at its next read and its
        // final update then finds no row.
        stopping.add(id);
        return helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public FileEntry get(long id) {
        List<FileEntry> found = query("id = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<FileEntry> getAll() {
        return query(null, null);
    }

    private List<FileEntry> query(String where, String[] args) {
        List<FileEntry> entries = new ArrayList<>();
        // Newest first by date (in seconds), then by id for records of the same second.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "date DESC, id DESC")) {
            while (c.moveToNext()) {
                FileEntry entry = new FileEntry();
                entry.setId(c.getLong(0));
                entry.setName(c.getString(1));
                entry.setParent(c.getString(2));
                entry.setPath(c.getString(3));
                // A stored null uri stays null, which makes fetch create a new document.
                entry.setUri(c.isNull(4) ? null : Uri.parse(c.getString(4)));
                entry.setMimeType(c.getString(5));
                entry.setType(c.getInt(6));
                entry.setDate(c.getLong(7));
                entry.setSize(c.getLong(8));
                entry.setCurrent(c.getLong(9));
                entry.setStatus(c.getInt(10));
                entry.setPriority(c.getInt(11));
                entry.setLinked(c.getInt(12) != 0);
                entry.setMessage(c.getString(13));
                entries.add(entry);
            }
        }
        return entries;
    }

    private static ContentValues values(FileEntry entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        values.put("parent", entry.getParent());
        values.put("path", entry.getPath());
        values.put("uri", entry.getUri() == null ? null : entry.getUri().toString());
        values.put("mime", entry.getMimeType());
        values.put("type", entry.getType());
        values.put("date", entry.getDate());
        values.put("size", entry.getSize());
        values.put("current", entry.getCurrent());
        values.put("status", entry.getStatus());
        values.put("priority", entry.getPriority());
        values.put("linked", entry.isLinked() ? 1 : 0);
        values.put("message", entry.getMessage());
        return values;
    }

    // Listeners.

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void addItemListener(ItemListener listener) {
        itemListeners.add(listener);
    }

    public void removeItemListener(ItemListener listener) {
        itemListeners.remove(listener);
    }

    // The engine.

    /** Pauses the download of the record when it runs, else starts or resumes an unfinished one. */
    public void toggle(long id) {
        FileEntry entry = get(id);
        // The running check comes first, so a running record is paused whatever get returned; a
        // done record is not restarted here, only by restart.
        if (running.contains(id)) {
            stopping.add(id);
        } else if (entry != null && entry.getStatus() != FileEntry.STATUS_DONE) {
            start(id);
        }
    }

    /** Starts or resumes the download of the record. */
    public void start(long id) {
        FileEntry entry = get(id);
        // running.add is false when the id already runs, so a second start does nothing; a record
        // without a source URL never starts.
        if (entry == null || TextUtils.isEmpty(entry.getPath()) || !running.add(id)) {
            return;
        }
        // Without this, a pause mark left when a pause came after a run's last read would stop the
        // new run at its first buffer.
        stopping.remove(id);
        // Saved and reported as running before a worker picks it up, so the record shows as
        // running while it waits in the queue.
        setState(entry, FileEntry.STATUS_RUNNING);
        executor.execute(() -> fetch(entry));
    }

    /** Downloads the record again from the start, into a new document. */
    public void restart(long id) {
        FileEntry entry = get(id);
        if (entry == null || running.contains(id)) {
            return;
        }
        // A null uri makes fetch create a new document rather than append to the old one; size -1
        // marks the length unknown until the response gives it.
        entry.setUri(null);
        entry.setCurrent(0);
        entry.setSize(-1);
        entry.setStatus(FileEntry.STATUS_PENDING);
        update(entry);
        start(id);
    }

    private void fetch(FileEntry entry) {
        HttpURLConnection connection = null;
        try {
            if (entry.getUri() == null) {
                // The document is made in the parent folder from the record's name and MIME type;
                // the name is then read back, since the created one may differ.
                Uri uri = DocumentFiles.createDocument(context, entry.getParent(), entry.getName(), entry.getMimeType());
                if (uri == null) {
                    throw new IOException("Cannot create " + entry.getName());
                }
                entry.setUri(uri);
                entry.setName(DocumentFiles.getDisplayName(context, uri));
                entry.setCurrent(0);
            } else {
                // Resumes from the document's real length, not the stored count, which is only
                // saved every 200 ms; a negative size becomes 0.
                entry.setCurrent(Math.max(0, DocumentFiles.getSize(context, entry.getUri())));
            }
            connection = (HttpURLConnection) new URL(entry.getPath()).openConnection();
            if (entry.getCurrent() > 0) {
                // With 1000 bytes already written, the header is "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + entry.getCurrent() + "-");
            }
            int code = connection.getResponseCode();
            // Any code from 400 up fails the run, with a message such as "HTTP 404".
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // Only 206 means the range was honoured; any other success restarts the count at 0 and
            // opens the document with "wt", so the whole file is written again.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                entry.setCurrent(0);
            }
            long length = connection.getContentLengthLong();
            // Content-Length counts only the part sent, so with 206 the size is the part kept plus
            // it: 1000 bytes kept and 4000 sent gives 5000.
            entry.setSize(length < 0 ? -1 : entry.getCurrent() + length);
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = open(entry.getUri(), append)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The pause is checked before each write, so the current saved by setState
                    // matches what the document holds.
                    if (stopping.remove(entry.getId())) {
                        setState(entry, FileEntry.STATUS_PAUSED);
                        return;
                    }
                    out.write(buffer, 0, n);
                    entry.setCurrent(entry.getCurrent() + n);
                    // Saves and reports at most every 200 ms, so the database and listeners are
                    // not hit for every 16 KiB buffer.
                    if (System.nanoTime() - reported > 200_000_000L) {
                        reported = System.nanoTime();
                        update(entry);
                        postProgress(entry);
                    }
                }
            }
            // A known size not reached means the stream ended early; the document is kept, so a
            // later start resumes from its length.
            if (entry.getSize() >= 0 && entry.getCurrent() < entry.getSize()) {
                throw new EOFException("Connection closed");
            }
            // With an unknown length, the bytes received become the size.
            entry.setSize(entry.getCurrent());
            entry.setMessage(null);
            postProgress(entry);
            setState(entry, FileEntry.STATUS_DONE);
        } catch (IOException | RuntimeException e) {
            // A failure without a message records the exception's simple class name instead.
            entry.setMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            setState(entry, FileEntry.STATUS_FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private OutputStream open(Uri uri, boolean append) throws IOException {
        // file: uris are written as plain paths; others go through the ContentResolver, with "wa"
        // to append and "wt" to truncate.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath(), append);
        }
        OutputStream out = context.getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
        if (out == null) {
            throw new IOException("Cannot write " + uri);
        }
        return out;
    }

    private void postProgress(FileEntry entry) {
        // The copy fixes current and size at this moment, while the worker keeps changing the
        // entry after the post.
        FileEntry copy = entry.copy();
        main.post(() -> {
            for (ProgressListener listener : progressListeners) {
                listener.onProgress(copy, copy.getCurrent(), copy.getSize());
            }
        });
    }

    private void setState(FileEntry entry, int status) {
        int old = entry.getStatus();
        entry.setStatus(status);
        // A run ends with the state it leaves, before anyone can read that state and start again.
        if (status != FileEntry.STATUS_RUNNING) {
            running.remove(entry.getId());
        }
        update(entry);
        FileEntry copy = entry.copy();
        main.post(() -> {
            for (ItemListener listener : itemListeners) {
                listener.onItemStateChanged(copy, old, status);
            }
        });
        // Only the end states notify; running and paused do not.
        if (status == FileEntry.STATUS_DONE || status == FileEntry.STATUS_FAILED) {
            notifyEnd(copy);
        }
    }

    /** Shows that the download ended, under the record's id (see Highlighter). */
    private void notifyEnd(FileEntry entry) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        // Notification channels exist from API 26 on, and the platform allows creating one again
        // with the same id, so it is created on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.str0017), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        boolean done = entry.getStatus() == FileEntry.STATUS_DONE;
        // The record's id, cut to int, is the notification id, so a later end of the same record
        // replaces its earlier notice.
        manager.notify((int) entry.getId(), builder
            .setSmallIcon(done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
            .setContentTitle(entry.getName())
            .setContentText(done ? context.getString(R.string.str0318) : entry.getMessage())
            .build());
    }
}
