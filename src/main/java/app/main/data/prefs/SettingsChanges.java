/*
 * Collects, in one process-wide mask, which kinds of settings changes the browser still has to
 * apply. Each setter turns a single bit on or off, and changes to the bookmarks bit are also
 * passed on to SyncState.
 */
package app.main.data.prefs;

import app.browser.data.sync.SyncState;

/**
 * What the settings pages changed that the browser has to apply, as bits of one mask: language
 * 1, look 2, backup flags 4, bookmarks 8. Changed bookmarks also wait for the next sync.
 */
public final class SettingsChanges {

    private static final SettingsChanges INSTANCE = new SettingsChanges();

    /**
     * The field is volatile so that getMask can read it without taking the lock.
     */
    private volatile int mask;

    private SettingsChanges() {
    }

    public static SettingsChanges getInstance() {
        return INSTANCE;
    }

    public int getMask() {
        return mask;
    }

    public void setLanguageChanged(boolean changed) {
        set(1, changed);
    }

    public void setUiChanged(boolean changed) {
        set(2, changed);
    }

    public void setFlagsChanged(boolean changed) {
        set(4, changed);
    }

    public void setBookmarksChanged(boolean changed) {
        set(8, changed);
        // SyncState gets the same value whether it is true or false, so clearing the bit also
        // clears the pending sync.
        SyncState.getInstance().setChanged(changed);
    }

    /**
     * The update is synchronized because the read-modify-write is not atomic on its own; for
     * example, a mask of 5 with set(2, true) becomes 7.
     */
    private synchronized void set(int bit, boolean on) {
        mask = on ? mask | bit : mask & ~bit;
    }
}
