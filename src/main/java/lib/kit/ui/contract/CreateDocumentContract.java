/*
 * ActivityResultContract for ACTION_CREATE_DOCUMENT. createIntent builds the picker request from
 * the type fixed at construction and the suggested name, and parseResult turns the picker's answer
 * into the new document's Uri.
 */
package lib.kit.ui.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Asks the system picker for a new document of a fixed MIME type. The input is the suggested
 * file name; the result is the created document, or null when the user cancelled.
 */
public class CreateDocumentContract extends ActivityResultContract<String, Uri> {

    private final String mimeType;

    public CreateDocumentContract(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public Intent createIntent(Context context, String fileName) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams;
        // EXTRA_TITLE only suggests the name, which the user may change.
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, fileName);
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // Any result code other than RESULT_OK, or a missing intent, gives null.
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
