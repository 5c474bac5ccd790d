/*
 * ActivityResultContract for ACTION_OPEN_DOCUMENT_TREE. It asks for read, write and persistable
 * access to the chosen folder, and can open the picker at a starting folder.
 */
package lib.kit.ui.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Asks the system picker for a folder (a document tree) with lasting read and write access. The
 * input is the folder to start in, or null; the result is the tree, or null when cancelled.
 */
public class OpenTreeContract extends ActivityResultContract<Uri, Uri> {

    @Override
    public Intent createIntent(Context context, Uri initialFolder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag only makes the grant eligible to outlast a restart; it lasts only
        // once takePersistableUriPermission is called for the returned Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists from API 26 (O) on; on older systems the picker opens at its
        // own default location.
        if (initialFolder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFolder);
        }
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
