/*
 * Activity-result contract: createIntent builds a GET_CONTENT request for any image type, and
 * parseResult turns the returned code and intent into the chosen Uri.
 */
package lib.ui.kit.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/** Lets the user pick an image; the result is its Uri, or null when the user cancelled. */
public class PickImageContract extends ActivityResultContract<Void, Uri> {

    @Override
    public Intent createIntent(Context context, Void input) {
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // RESULT_OK with a null intent also yields null, the same as a cancel.
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
