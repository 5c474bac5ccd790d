/*
 * A process-wide flag, shared through its single instance, that marks the bookmarks as changed
 * since the last sync; volatile so a write on one thread is seen by reads on others.
 */
package app.browser.data.sync;

/** Whether the bookmarks changed since they were last synced. */
public final class SyncState {

    private static final SyncState INSTANCE = new SyncState();

    private volatile boolean changed;

    private SyncState() {
    }

    public static SyncState getInstance() {
        return INSTANCE;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
