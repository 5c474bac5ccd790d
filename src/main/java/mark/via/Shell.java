package mark.via;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.browser.inject.FileRepositoryProvider;
import app.error.ErrorFragment;
import mark.via.stub.UpdateServer;
import mark.vib.R;

/**
 * The app's start and host: the main screen is the web view, and pages are added above it into
 * one container (see {@link #PAGE_CONTAINER}). When no web view can be made, the error screen is
 * shown instead.
 */
public class Shell extends FragmentActivity {

    public static final String ACTION_SEARCH = "mark.via.SEARCH";
    public static final int PAGE_CONTAINER = R.id.page_container;

    public LinearLayout mainView;
    public WebView webView;
    /** URLs of the open tabs; the web view shows the one at {@link #currentTab}. */
    public final List<String> tabs = new ArrayList<>();
    public int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileRepositoryProvider.init(this);
        FrameLayout root = new FrameLayout(this);
        mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);
        root.addView(mainView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout pages = new FrameLayout(this);
        pages.setId(PAGE_CONTAINER);
        root.addView(pages, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        webView = createWebView();
        if (webView == null) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                    .add(PAGE_CONTAINER, ErrorFragment.class, ErrorFragment.newInstance(1))
                    .commitNow();
            }
            return;
        }
        mainView.addView(webView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        handleIntent(getIntent());
    }

    /** The web view, or null when the system has none to give (no or a disabled provider). */
    private WebView createWebView() {
        try {
            return new WebView(this);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_SEARCH.equals(intent.getAction())) {
            webView.requestFocus();
        }
    }

    /** Loads url in the current tab (a first tab when none is open). */
    public void loadUrl(String url) {
        if (url == null || webView == null) {
            return;
        }
        if (currentTab < 0) {
            tabs.add(url);
            currentTab = 0;
        } else {
            tabs.set(currentTab, url);
        }
        webView.loadUrl(url);
    }

    /** Opens url in a new tab; a background tab waits behind the current one. */
    public void openTab(String url, boolean background) {
        if (url == null) {
            return;
        }
        if (background && currentTab >= 0) {
            tabs.add(url);
            return;
        }
        tabs.add(url);
        currentTab = tabs.size() - 1;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Acts on the main menu's choice ("menu_result" of the menu dialog): flags 1 is a click, 2 a
     * long click, +4 the item was disabled, +8 it was checked. Id 0 means nothing was chosen.
     */
    public void onMenuResult(int id, int flags) {
        boolean longClick = (flags & 2) != 0;
        switch (id) {
            case 10:
                openPage(app.backup.MenuFragment.class, null);
                break;
            default:
                break;
        }
    }

    /** Opens a page above the main screen and the pages before it; back returns to the last. */
    public void openPage(Class<? extends Fragment> page, Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment top = manager.findFragmentById(PAGE_CONTAINER);
        if (top != null) {
            transaction.hide(top);
        }
        transaction.add(PAGE_CONTAINER, page, args).addToBackStack(null).commit();
    }

    /** Asks the update server for the newest version and says whether it is newer. */
    public void checkForUpdate() {
        String installed = null;
        try {
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String latest = UpdateServer.latestVersion(this);
        String message = latest == null || latest.equals(installed)
            ? getString(R.string.update_none) : getString(R.string.update_available, latest);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
