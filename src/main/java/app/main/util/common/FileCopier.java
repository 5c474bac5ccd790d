package app.main.util.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import i.a.x.h0.FileUtils;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Copies picked content into the app's data folder. */
public final class FileCopier {

    private FileCopier() {
    }

    /**
     * Copies the content at uri to the file name + suffix in the data folder, on the io threads;
     * the result is the copy's path.
     */
    public static Single<String> copyFromUri(Context context, Uri uri, String name, String suffix) {
        Context app = context.getApplicationContext();
        return Single.fromCallable(() -> {
            File target = new File(FileUtils.getDataDir(app), name + suffix);
            try (InputStream in = app.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    throw new IOException("Cannot read " + uri);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return target.getAbsolutePath();
        }).subscribeOn(Schedulers.io());
    }
}
