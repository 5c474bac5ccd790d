/*
 * Static stream helpers: closing without letting I/O errors escape, and copying one stream into
 * another.
 */
package base.ui.kit.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public final class IoUtils {

    private IoUtils() {
    }

    /** Closes the stream, ignoring null and an I/O error on closing. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; runtime exceptions from close still propagate.
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes all that in holds into out; neither is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads 8 KB at a time until read reports the end of the stream. out is neither flushed
        // nor closed.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
