package app.main.data.restore;

import app.browser.core.UserScripts;
import app.browser.data.backup.BackupHelper;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.history.HistoryRepository;
import d.h.d.FileStore;
import lib.common.storage.PrefsStore;

/**
 * Restores a backup of the old kind: one text, the JSON object of parts that the sync server
 * keeps ("bookmark", "history", "settings", "store", "scripts"). Downloads and extensions were
 * never part of it.
 */
public final class LegacyRestore {

    private LegacyRestore() {
    }

    /** Writes the parts of the text over the local data; false when it is no such backup. */
    public static boolean restore(AppSettingsHolder settings, HistoryRepository history,
                                  FileStore downloads, PrefsStore store, UserScripts extensions,
                                  UserScripts scripts, String text) {
        // BackupHelper does the parsing and writing, and its result is returned as is. The
        // downloads and extensions arguments are not used here. The bookmarks repository from
        // FileRepositoryProvider fills both of BackupHelper's repository slots.
        return BackupHelper.restore(settings, FileRepositoryProvider.getBookmarks(), history, store,
                scripts, FileRepositoryProvider.getBookmarks(), text);
    }
}
