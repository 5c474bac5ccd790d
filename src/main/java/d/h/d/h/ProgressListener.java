/*
 * Callback for download progress, given as a byte count against the expected total.
 */
package d.h.d.h;

import d.h.d.e.e.FileEntry;

/** Hears, on the main thread, how far a download has come: bytes written of total (-1 unknown). */
public interface ProgressListener {
    void onProgress(FileEntry item, long current, long total);
}
