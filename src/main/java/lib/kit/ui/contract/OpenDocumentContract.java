/*
 * ActivityResultContract for ACTION_OPEN_DOCUMENT, whose input is the list of MIME types the user
 * may pick from.
 */
package lib.kit.ui.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Asks the system picker for an existing document. The input lists the accepted MIME types; the
 * result is the chosen document, or null when the user cancelled.
 */
public class OpenDocumentContract extends ActivityResultContract<String[], Uri> {

    @Override
    public Intent createIntent(Context context, String[] mimeTypes) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // A cancel or a missing intent gives null, as in the other contracts.
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
