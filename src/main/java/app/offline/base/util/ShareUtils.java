package app.offline.base.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import app.browser.inject.FileRepositoryProvider;
import common.log.Logger;
import lib.core.io.mime.MimeTypes;

/**
 * Opening files in other apps and sending them. A file of this app's storage leaves as a
 * content:// uri of the app's file provider.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /** The uri other apps may read the document under. */
    public static Uri contentUri(Context context, Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            try {
                // The authority is the package name plus ".files", which has to match the
                // authority the provider is declared under.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(uri.getPath()));
            } catch (IllegalArgumentException e) {
                // A file outside the provider's configured paths makes getUriForFile throw; the
                // plain file uri is then returned instead.
                Logger.warn(e);
            }
        }
        return uri;
    }

    /** The intent that opens the document in another app ("Open with"). */
    public static Intent createIntent(Context context, Uri uri, String name) {
        return viewIntent(context, uri, MimeTypes.getMimeType(name, "*/*"));
    }

    /** A video goes to the chosen video player while that is installed, else to any app. */
    public static Intent viewIntent(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(context, uri), mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String player = FileRepositoryProvider.getSettings().getPlayerPackage();
        // mimeType must not be null here, and an empty player setting means no player was chosen.
        if (mimeType.startsWith("video/") && !player.isEmpty()) {
            intent.setPackage(player);
            // If the chosen player is not installed or cannot take this intent, the package is
            // cleared so that any app may open it.
            if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                intent.setPackage(null);
            }
        }
        return intent;
    }

    /** Sends the document to an app the user picks ("Share"). */
    public static boolean shareFile(Context context, Uri uri, String name) {
        return share(context, uri, MimeTypes.getMimeType(name, "*/*"));
    }

    /** Sends the document through the system's chooser; whether that could start. */
    public static boolean share(Context context, Uri uri, String mimeType) {
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, contentUri(context, uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the send intent in a chooser makes the system ask each time instead of going to
        // a default app.
        return start(context, Intent.createChooser(send, null));
    }

    /** Starts the intent; false when no app takes it. */
    public static boolean start(Context context, Intent intent) {
        // A context that is not an activity, such as the application, can only start an activity
        // in a new task; without this flag startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn(e);
            return false;
        }
    }
}
