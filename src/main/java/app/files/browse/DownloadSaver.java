/*
 * Saves a named blob either through a launcher the caller supplies or by creating a file in the
 * public Downloads directory. saveDocument first tries the caller's launcher with the base name.
 * If the SDK is below KitKat, or no activity can handle the launch, it falls back to
 * saveWithPermission. saveWithPermission stores the Downloads write as pendingAction. On API 23 to
 * 28 it asks for WRITE_EXTERNAL_STORAGE, and the host must call runPendingAction from its
 * permission result. On other versions it runs the write at once.
 */
package app.files.browse;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.activity.result.ActivityResultLauncher;

import lib.core.io.mime.MimeTypes;

import app.main.common.util.DocumentFiles;
import app.browser.common.util.PathUtils;

import common.log.Logger;

public class DownloadSaver {

    /**
     * Receives the created uri and a display path of the form Downloads directory joined with the
     * file's display name.
     */
    public interface DownloadCallback {
        void onDownloaded(Uri uri, String target);
    }

    public final Context context;
    public final ActivityResultLauncher<String> permissionRequester;
    /**
     * Holds the deferred Downloads write between saveWithPermission and runPendingAction; it is
     * replaced on every saveWithPermission call.
     */
    public Runnable pendingAction = null;

    public DownloadSaver(Context context, ActivityResultLauncher<String> permissionRequester) {
        this.context = context;
        this.permissionRequester = permissionRequester;
    }

    // Prefers the document launcher with the name minus its extension; falls back to writing into Downloads.
    public void saveDocument(
            ActivityResultLauncher<String> requester,
            String blobName,
            DownloadSaver.DownloadCallback callback
    ) {
        boolean handled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Strips only the last extension, and only when the dot is not the first
                // character: "report.pdf" gives "report", ".bashrc" and "notes" stay whole.
                final int dotIndex = blobName.lastIndexOf('.');
                final int nameLength = dotIndex > 0 ? dotIndex : blobName.length();
                requester.launch(blobName.substring(0, nameLength));
                handled = true;
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
        }

        if (!handled) {
            saveWithPermission(blobName, callback);
        }
    }

    public final void saveWithPermission(String blobName, DownloadCallback callback) {
        pendingAction = () -> saveToDownloads(blobName, callback);

        final int sdk = Build.VERSION.SDK_INT;
        // Only this SDK range requests the permission; outside it the write runs straight away
        // without asking.
        if ((sdk >= Build.VERSION_CODES.M) && (sdk <= Build.VERSION_CODES.P)) {
            permissionRequester.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            pendingAction.run();
        }
    }

    /**
     * Runs the stored action once and clears it, so a repeated call does nothing; it does not
     * check whether the permission was granted.
     */
    public void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void saveToDownloads(String blobName, DownloadCallback callback) {
        final String fileName = PathUtils.sanitizeName(blobName);
        final String mimeType = MimeTypes.getMimeType(fileName, "application/octet-stream");

        final Uri uri = DocumentFiles.createPublicFile(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
                mimeType
        );

        // If the file could not be created, the method returns without calling the callback.
        if (uri == null) return;

        // The reported path uses the name read back from the uri, not fileName.
        final String displayName = DocumentFiles.getDisplayName(context, uri);
        if (callback != null) {
            callback.onDownloaded(uri, PathUtils.join(Environment.DIRECTORY_DOWNLOADS, displayName));
        }
    }

}
