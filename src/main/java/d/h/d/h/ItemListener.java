/*
 * Callback for a download whose state moved between two FileEntry.STATUS_* values.
 */
package d.h.d.h;

import d.h.d.e.e.FileEntry;

/** Hears, on the main thread, that a download changed state (FileEntry.STATUS_*). */
public interface ItemListener {
    void onItemStateChanged(FileEntry item, int oldState, int newState);
}
