/*
 * Activity-wide state shared by the host and its pages: a live page index that starts at the
 * offline page, a plain flag for sideways gestures, and open. open turns a file path into a
 * content uri and hands it to Analytics.openUrl together with the tab mode.
 */
package app.offline.cache;

import android.app.Application;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import app.browser.common.util.Analytics;
import app.offline.base.util.ShareUtils;

/**
 * The browser host as its pages see it: which page it shows, whether it may take sideways
 * gestures, and opening a saved page in the browser.
 */
public class MainViewModel extends AndroidViewModel {

    /** The host shows the saved pages. Shell shows its pages one above the other, so it stays. */
    public static final int PAGE_OFFLINE = 3;

    public final MutableLiveData<Integer> state = new MutableLiveData<>(PAGE_OFFLINE);
    /** Whether the host may take sideways gestures; off while a list drag-selects. */
    public boolean enabled = true;

    public MainViewModel(Application application) {
        super(application);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Opens the file in the browser (as a content:// uri, which the web view may read): mode 0 in
     * the current tab, 1 a new tab, 2 a background tab.
     */
    public void open(String path, int mode) {
        Uri uri = ShareUtils.contentUri(getApplication(), Uri.fromFile(new File(path)));
        Analytics.openUrl(getApplication(), uri.toString(), mode);
    }
}
