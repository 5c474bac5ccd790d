package base.ui.kit.util;

import java.io.Closeable;
import java.io.IOException;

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
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
