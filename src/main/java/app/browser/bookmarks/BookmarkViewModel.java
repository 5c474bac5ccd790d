package app.browser.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.browser.common.model.ListEntry;
import app.browser.data.entity.LinkEntry;
import mark.via.Shell;
import mark.vib.R;

/**
 * The browser's side of the bookmark page, kept by the activity: it opens addresses in the
 * browser's tabs and pins shortcuts to the launcher. Opening a page in the current tab or in a
 * new tab that is shown leaves the bookmark page, so the page is seen.
 */
public class BookmarkViewModel extends ViewModel {

    /** 1 while the bookmark page is the one shown; its back handling is on only then. */
    public final MutableLiveData<Integer> screenMode = new MutableLiveData<>(1);

    private final Context context;
    private Shell host;

    public BookmarkViewModel(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The activity whose tabs the addresses open in; set again by each new activity. */
    public void setHost(Shell host) {
        this.host = host;
    }

    /** The browser shows no pages side by side to swipe between, so there is no paging to stop. */
    public void setPagingEnabled(boolean enabled) {
    }

    /** Opens the address: 0 in the current tab, 1 in a new tab, 2 in a tab behind. */
    public void openUrl(String url, int mode) {
        if (host == null) {
            return;
        }
        if (mode == 0) {
            host.loadUrl(url);
        } else {
            host.openTab(url, mode == 2);
        }
        if (mode != 2) {
            host.getSupportFragmentManager().popBackStack();
        }
    }

    /** Opens the addresses in tabs, each as its entry says (see ListEntry). */
    public void openUrls(List<ListEntry> entries) {
        if (host == null || entries.isEmpty()) {
            return;
        }
        boolean shown = false;
        for (ListEntry entry : entries) {
            host.openTab(entry.getUrl(), entry.getOpenType() != 1);
            shown |= entry.getOpenType() == 1;
        }
        if (shown) {
            host.getSupportFragmentManager().popBackStack();
        }
    }

    /** Asks the launcher to pin a shortcut that opens the link here; false when it can't. */
    public boolean addShortcut(LinkEntry link) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()))
                .setClass(context, Shell.class);
        String label = link.getTitle() == null || link.getTitle().isEmpty()
                ? link.getUrl() : link.getTitle();
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, link.getUrl())
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.draw0028))
                .setIntent(intent)
                .build();
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
