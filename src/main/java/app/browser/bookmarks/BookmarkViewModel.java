/*
 * An AndroidViewModel that gives the bookmark screen access to the browser. Opening addresses goes
 * through Analytics.openUrl with a mode number. openUrls maps each ListEntry to a new tab or a tab
 * behind. addShortcut asks the launcher to pin a shortcut that sends the address to Shell.
 */
package app.browser.bookmarks;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.browser.common.model.ListEntry;
import app.browser.common.util.Analytics;
import app.browser.data.entity.LinkEntry;
import mark.via.Shell;
import mark.vib.R;

/**
 * The browser's side of the bookmark page, kept by the activity: it opens addresses in the
 * browser's tabs (the browser leaves its pages for one shown now) and pins shortcuts to the
 * launcher.
 */
public class BookmarkViewModel extends AndroidViewModel {

    /** 1 while the bookmark page is the one shown; its back handling is on only then. */
    public final MutableLiveData<Integer> screenMode = new MutableLiveData<>(1);

    public BookmarkViewModel(Application application) {
        super(application);
    }

    /** The browser shows no pages side by side to swipe between, so there is no paging to stop. */
    public void setPagingEnabled(boolean enabled) {
    }

    /** Opens the address: 0 in the current tab, 1 in a new tab, 2 in a tab behind. */
    public void openUrl(String url, int mode) {
        // The mode is passed through unchanged; this method does not check it.
        Analytics.openUrl(getApplication(), url, mode);
    }

    /** Opens the addresses in tabs, each as its entry says (see ListEntry). */
    public void openUrls(List<ListEntry> entries) {
        for (ListEntry entry : entries) {
            // An open type of 1 opens in a new tab, and anything else opens in a tab behind.
            // Entries are never opened in the current tab.
            openUrl(entry.getUrl(), entry.getOpenType() == 1 ? 1 : 2);
        }
    }

    /** Asks the launcher to pin a shortcut that opens the link here; false when it can't. */
    public boolean addShortcut(LinkEntry link) {
        Context context = getApplication();
        // Returns before building anything when the launcher cannot pin shortcuts.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return false;
        }
        // The address is the intent's data, and the intent names Shell directly as its target.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()))
                .setClass(context, Shell.class);
        // A null or empty title falls back to the address as the label.
        String label = link.getTitle() == null || link.getTitle().isEmpty()
                ? link.getUrl() : link.getTitle();
        // The address is the shortcut's id, so pinning the same address again reuses that id.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, link.getUrl())
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.draw0028))
                .setIntent(intent)
                .build();
        // The result only says whether the request was sent. With a null callback, the user's
        // answer in the launcher is never reported back.
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
