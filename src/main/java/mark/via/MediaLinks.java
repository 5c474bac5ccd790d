/*
 * Decides whether a link is an audio or video file from the MIME type that IntentUtils puts on the
 * view intent. If it is, the intent is started, first bound to the player package from settings,
 * then with the package cleared so that any app able to play it may take it. A true result tells
 * the caller the link was handed to another app.
 */
package mark.via;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import app.browser.common.util.IntentUtils;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;

/** Links to audio and video files, opened in another app while main menu 27 is on. */
public final class MediaLinks {

    private MediaLinks() {
    }

    /**
     * Opens a media link in the chosen video player, or in any app that plays it when that one is
     * missing; false when the link is no media file, the setting is off or no app plays it.
     */
    public static boolean open(Context context, String url) {
        AppSettingsHolder settings = FileRepositoryProvider.getSettings();
        Intent intent = IntentUtils.createViewIntent(url, settings.getPlayerPackage());
        String type = intent.getType();
        // The intent is built before the setting is checked. A null type or one outside audio/ and
        // video/ also ends here, and nothing is started.
        if (!settings.getSettings().isOpenWithAppEnabled() || type == null
                || !type.startsWith("audio/") && !type.startsWith("video/")) {
            return false;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            try {
                // setPackage(null) drops the chosen player, so the system may pick any app that
                // handles the intent's data and type.
                context.startActivity(intent.setPackage(null));
            } catch (ActivityNotFoundException none) {
                return false;
            }
        }
        return true;
    }
}
