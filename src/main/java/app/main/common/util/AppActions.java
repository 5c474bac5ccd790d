package app.main.common.util;

import android.content.Context;

import java.util.Map;

import app.browser.common.util.AppInfo;
import app.browser.common.util.HttpPostRequest;
import app.browser.data.backup.BackupHelper;
import app.browser.data.tabs.SavedTabStore;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import lib.common.storage.PrefsStore;
import lib.ui.kit.util.Toasts;
import mark.vib.R;

/** Actions of the general settings page that act on the whole app. */
public final class AppActions {

    private AppActions() {
    }

    /**
     * Sends this device's data to the account's sync server now, after the user agrees; without
     * an account it says to log in first. The saved tabs stay on the device.
     */
    public static void share(Context context, AppSettingsHolder settings, PrefsStore store,
                             SavedTabStore tabs) {
        if (!settings.isLoggedIn()) {
            Toasts.toast(context, R.string.str03d7);
            return;
        }
        Toasts.confirm(context, R.string.a01, R.string.str03d2, (view, result) -> {
            Map<String, String> data = BackupHelper.export(settings, FileRepositoryProvider.getBookmarks(),
                    FileRepositoryProvider.getHistory(), store, FileRepositoryProvider.getUserScripts(),
                    FileRepositoryProvider.getBookmarks(), true);
            data.put("name", settings.getUserName());
            data.put("psw", settings.getPassword());
            HttpPostRequest request = new HttpPostRequest(context);
            request.setOnSuccess(() -> Toasts.toast(context, R.string.str03d3));
            request.post(settings.getServer().getUploadUrl(), data);
        });
    }

    /** Puts every setting back to its default after the user agrees, and starts the app again. */
    public static void reset(Context context, AppSettingsHolder settings) {
        Toasts.confirm(context, R.string.str009f, R.string.str00fa, (view, result) -> {
            settings.clear();
            AppInfo.restart(context);
        });
    }
}
