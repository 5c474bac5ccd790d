/*
 * Passes the context to FileRepositoryProvider.init and returns its downloads store; no FileStore
 * is built here.
 */
package d.h.d;

import android.content.Context;

import app.browser.inject.FileRepositoryProvider;

/** Hands out the program's download store. */
public final class FileDatabase {

    private FileDatabase() {
    }

    public static FileStore get(Context context) {
        return FileRepositoryProvider.init(context).getDownloads();
    }
}
