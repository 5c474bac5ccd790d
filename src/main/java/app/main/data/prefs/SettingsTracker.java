/*
 * Holds one process-wide flag that any thread can set or read, marking that a change is waiting to
 * be applied; the caller is responsible for clearing it.
 */
package app.main.data.prefs;

/**
 * Notes that an option page changed something the browser shows, so the host can apply it when
 * the page closes.
 */
public final class SettingsTracker {

    private static final SettingsTracker INSTANCE = new SettingsTracker();

    private volatile boolean changed;

    private SettingsTracker() {
    }

    public static SettingsTracker get() {
        return INSTANCE;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
