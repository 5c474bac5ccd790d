package app.files.ui;

import android.Manifest;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import d.h.d.e.e.FileEntry;

/**
 * Whether a download may be written into its folder. A record that has no document yet goes into
 * the current download folder.
 */
public final class AccessChecker {

    /** The folder can be written, and the record was changed and must be saved. */
    public static final int CHANGED = 1;
    /** The folder cannot be written. */
    public static final int REFUSED = 2;
    /** The storage permission or a grant of the document tree is needed first. */
    public static final int NEEDS_ACCESS = 3;
    /** The folder can be written. */
    public static final int OK = 0;

    private AccessChecker() {
    }

    public static int check(Context context, FileEntry entry, String currentDir) {
        boolean changed = false;
        if (entry.getUri() == null && !TextUtils.isEmpty(currentDir) && !currentDir.equals(entry.getParent())) {
            entry.setParent(currentDir);
            changed = true;
        }
        String folder = entry.getParent();
        if (TextUtils.isEmpty(folder)) {
            return REFUSED;
        }
        if (folder.startsWith("content://")) {
            Uri tree = Uri.parse(folder);
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                if (permission.getUri().equals(tree) && permission.isWritePermission()) {
                    return changed ? CHANGED : OK;
                }
            }
            return NEEDS_ACCESS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return NEEDS_ACCESS;
        }
        File dir = new File(folder);
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return changed ? CHANGED : OK;
        }
        return REFUSED;
    }
}
