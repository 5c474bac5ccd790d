/*
 * A mutable download record that FileStore maps to one database row and changes from its worker
 * threads as a transfer runs. The worker updates name, uri, current, size, status and message in
 * place. copy hands a snapshot to other threads, such as listeners on the main thread. The status
 * constants are distinct powers of two.
 */
package d.h.d.e.e;

import android.net.Uri;

/**
 * A download record: the source URL (path), the folder it is written into (parent: a folder path,
 * a public folder name or a document tree uri), the written document (uri), its state and how
 * many bytes of how many have been written. The date is in seconds.
 */
public class FileEntry {

    /** Being fetched. */
    public static final int STATUS_RUNNING = 1;
    /** Stopped by the user; resumes where it stopped. */
    public static final int STATUS_PAUSED = 2;
    /** Fully written. */
    public static final int STATUS_DONE = 4;
    /** Waiting to be started. */
    public static final int STATUS_PENDING = 8;
    /** Stopped by an error (see getMessage); can be resumed. */
    public static final int STATUS_FAILED = 16;

    private long id;
    private String name;
    private String parent;
    private String path;
    private Uri uri;
    private String mimeType;
    /**
     * New records are files unless set otherwise.
     */
    private int type = FileTypes.TYPE_FILE;
    /**
     * Creation time in seconds, the value FileStore sorts records by.
     */
    private long date = System.currentTimeMillis() / 1000;
    /**
     * Starts at -1 (unknown); FileStore sets it from the response's Content-Length, or from the
     * bytes received.
     */
    private long size = -1;
    private long current;
    /**
     * A new entry defaults to STATUS_DONE, so FileStore.toggle will not start it until its status
     * is set to something else.
     */
    private int status = STATUS_DONE;
    private int priority;
    private boolean linked;
    private String message;

    public FileEntry() {
    }

    /** A copy of the record, for handing to another thread. */
    public FileEntry copy() {
        // Copies field by field; the Uri object is shared, which is enough because Android Uri
        // instances are immutable.
        FileEntry copy = new FileEntry();
        copy.id = id;
        copy.name = name;
        copy.parent = parent;
        copy.path = path;
        copy.uri = uri;
        copy.mimeType = mimeType;
        copy.type = type;
        copy.date = date;
        copy.size = size;
        copy.current = current;
        copy.status = status;
        copy.priority = priority;
        copy.linked = linked;
        copy.message = message;
        return copy;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /** The source URL. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The written document, or null before the download made it. */
    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** The whole size in bytes, -1 while unknown. */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** The bytes written so far. */
    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Whether the record was added as a link by the user. */
    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    /** Why the download failed, or null. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
