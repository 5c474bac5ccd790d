package app.main.util.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import app.main.common.util.DocumentFiles;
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
        // The application context is captured, so the pending copy holds no reference to an
        // Activity.
        Context app = context.getApplicationContext();
        // Nothing is copied until the Single is subscribed to. Each subscription copies again and
        // runs on the io scheduler.
        return Single.fromCallable(() -> {
            File target = new File(FileUtils.getDataDir(app), name + suffix);
            if (!DocumentFiles.copy(app, uri, Uri.fromFile(target))) {
                // A failed copy reaches the subscriber's onError as this IOException.
                throw new IOException("Cannot copy " + uri);
            }
            // For example, name "logo" with suffix ".png" gives the data folder's logo.png, the
            // file HomePageBuilder inlines for an image logo.
            return target.getAbsolutePath();
        }).subscribeOn(Schedulers.io());
    }
}
