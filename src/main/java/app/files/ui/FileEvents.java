package app.files.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import d.h.d.FileDatabase;
import d.h.d.e.e.FileEntry;
import common.log.Logger;

/** What the downloads page asks of the download engine for one record. */
public final class FileEvents {

    private FileEvents() {
    }

    /** The record was saved or its button pressed: start or resume it, or pause it while it runs. */
    public static void onItemSaved(Context context, long id) {
        FileDatabase.get(context).toggle(id);
    }

    /** The record's file was dropped: download it again from the start. */
    public static void onFileDropped(Context context, long id) {
        FileDatabase.get(context).restart(id);
    }

    /** A folder record was chosen: show the folder in an app that can. */
    public static void onFolderEntered(Context context, long id) {
        FileEntry entry = FileDatabase.get(context).get(id);
        if (entry == null || entry.getUri() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, entry.getUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(e);
        }
    }
}
