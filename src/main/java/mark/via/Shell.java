/*
 * Hosts the browser's single web view and keeps its tab model as a list of URLs plus an index;
 * switching tabs loads that URL into the same web view. onCreate builds the views and wires the
 * web view's clients, which route every load through PageSettings, history recording and the bars,
 * then reopens kept tabs and handles the launch intent. Menu choices, QR scans and restored tabs
 * arrive as fragment results and end in loadUrl, openTab or selectTab, which share showPage. Tab
 * state goes to OpenTabs on every stop and is marked ended only when the activity finishes.
 */
package mark.via;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.backup.BackupSettingsFragment;
import app.backup.MenuFragment;
import app.bookmarks.ui.BookmarkFragment;
import app.browser.common.util.FolderLinks;
import app.browser.common.util.HttpProxy;
import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;
import app.browser.data.model.HistoryItem;
import app.browser.core.ChoicePopup;
import app.browser.core.util.Favicons;
import app.browser.core.util.UrlActions;
import app.browser.data.tabs.SavedTab;
import app.browser.inject.FileRepositoryProvider;
import app.browser.menu.GridMenuDialog;
import app.browser.menu.MenuEditFragment;
import app.browser.share.HistoryIdConsumer;
import app.browser.sheet.BookmarkEditSheet;
import app.browser.share.QrCodeDialog;
import app.browser.share.TabListFragment;
import app.browser.share.ViewportScripts;
import app.chat.ui.ListViewModel;
import app.chat.ui.PromptDialogFragment;
import app.core.base.util.ThreadUtils;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.core.data.item.PromptItem;
import app.core.prompt.model.Attachment;
import app.domain.settings.DomainSettingsFragment;
import app.domain.settings.SiteRulesFragment;
import app.domain.settings.SiteStyleFragment;
import app.error.ErrorFragment;
import app.files.browse.PasswordAutofill;
import app.files.ui.FileBrowserFragment;
import app.main.common.util.Languages;
import app.main.data.history.HistoryRepository;
import app.main.ui.settings.HomePageBuilder;
import app.offline.cache.ui.OfflineCacheFragment;
import app.prompt.ProviderEditFragment;
import app.prompt.TemplateEditFragment;
import app.scanner.QrScanFragment;
import app.subscriptions.SubscriptionsFragment;
import app.ui.dialog.DialogBuilder;
import app.ui.tabs.DragTouchListener;
import app.ui.tabs.SecurityBarView;
import app.ui.tabs.TabBarView;
import app.url.UrlTools;
import lib.ui.common.util.SystemBars;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.Toasts;
import mark.via.stub.UpdateServer;
import mark.vib.R;

/**
 * The app's start and host: the main screen is the web view between the address bar and the tab
 * bar, and pages are added above it into one container (see {@link #PAGE_CONTAINER}). When no web
 * view can be made, the error screen is shown instead.
 */
public class Shell extends FragmentActivity {

    public static final String ACTION_SEARCH = "mark.via.SEARCH";
    public static final int PAGE_CONTAINER = R.id.page_container;
    /** Tag of the main menu dialog while it is shown. */
    public static final String MENU_TAG = "menu";
    /** The page width, in CSS pixels, that desktop mode gives the pages. */
    public static final int DESKTOP_WIDTH = 980;

    public LinearLayout mainView;
    public WebView webView;
    public SecurityBarView securityBar;
    /** Where an address or search text is typed; shown in place of the address bar. */
    public EditText addressInput;
    public TabBarView tabBar;
    /** The current tab's title inside the tab bar: swiped to change tabs, tapped to type. */
    public TextView tabLabel;
    /** URLs of the open tabs; the web view shows the one at {@link #currentTab}. */
    public final List<String> tabs = new ArrayList<>();
    /**
     * -1 means no tab is open; the start page can still show in the web view. Each reader of
     * tabs.get(currentTab) checks for this first.
     */
    public int currentTab = -1;
    /** Puts the settings of the page list and of the site into the web view for each load. */
    public PageSettings pageSettings;
    /** Indexes of the private tabs: their pages are not recorded in the history nor saved. */
    public final Set<Integer> privateTabs = new HashSet<>();
    /** What the main menu's page items and the page's long-press menu do. */
    public final MenuActions actions = new MenuActions(this);
    private final AdBlocker adBlocker = new AdBlocker(this);
    /** Applies the settings read at start again when they change (as a restore changes them). */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
        (prefs, key) -> applyStartSettings();
    /** The page's location prompt that waits for the system's answer to the location permission. */
    private GeolocationPermissions.Callback locationCallback;
    /**
     * The origin and callback are held across the asynchronous permission request; a second prompt
     * before the answer replaces the first.
     */
    private String locationOrigin;
    /**
     * Registration happens in a field initializer so it is done before the activity starts, as the
     * activity result API requires.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(), granted -> {
            if (locationCallback != null) {
                // Either permission, fine or coarse, counts as allowed. Passing false for retain
                // makes the web view ask again on the next request.
                locationCallback.invoke(locationOrigin, granted.containsValue(true), false);
                // Cleared so that a later result cannot answer the same prompt twice.
                locationCallback = null;
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The repositories are initialised before super.onCreate, because fragments restored
        // during that call may already read them.
        FileRepositoryProvider.init(this);
        super.onCreate(savedInstanceState);
        // The language is applied before any view is built, so every text created below uses it.
        Languages.apply(this, FileRepositoryProvider.getSettings().getLanguage());
        applyStartSettings();
        FileRepositoryProvider.getSettings().registerListener(settingsListener);
        // The filter update runs off the main thread so it cannot hold up the start.
        ThreadUtils.runAsync(FileRepositoryProvider.getFilterEngine()::updateIfDue);
        FrameLayout root = new FrameLayout(this);
        mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);
        root.addView(mainView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page container is added after mainView, so fragments shown in it draw above the main
        // screen.
        FrameLayout pages = new FrameLayout(this);
        pages.setId(PAGE_CONTAINER);
        root.addView(pages, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        webView = createWebView();
        if (webView == null) {
            // With a saved state, the fragment manager has already restored the error screen, so
            // adding it again would stack a second one.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                    .add(PAGE_CONTAINER, ErrorFragment.class, ErrorFragment.newArgs(1))
                    .commitNow();
            }
            // Returning here leaves pageSettings, the bars and the clients unset; loadUrl and
            // onBackPressed check webView for this case.
            return;
        }
        pageSettings = new PageSettings(webView);
        createBars();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                actions.onPageStarted();
                // Settings are applied again at page start because links, redirects and back or
                // forward do not pass through showPage. Without this, such pages would keep the
                // previous site's values. The headers returned here are not used.
                applySettings(url);
                updateMenuState(1);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A non-null result is text entered on the start page, and it is handled like
                // input typed into the address bar.
                String typed = HomePageBuilder.getEntryText(view, url);
                if (typed != null) {
                    loadInput(typed);
                    return true;
                }
                // Returning true stops the web view's own load; media links and links taken by an
                // app are handed off, and other URLs load normally.
                return MediaLinks.open(Shell.this, url) || actions.openApp(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Redirect holding is checked first; otherwise the string-based overload decides,
                // so both entry points share one logic.
                return holdRedirect(view, request) || shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the system the crash was handled, so the process is not
                // killed; the dead view is not used again.
                showRendererGone(view);
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // This fires for back, forward and in-page navigations too, which keeps the tab's
                // URL in step with what is shown.
                showCurrentPage(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The desktop viewport and the zoom reset run after the load, because both rewrite
                // the loaded page's viewport.
                applyDesktopMode();
                pageSettings.onPageFinished();
                PasswordAutofill.offer(view);
                updateMenuState(3);
                adBlocker.hideElements(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result from the blocker lets the web view fetch the resource itself.
                return adBlocker.intercept(request);
            }
        });
        PasswordAutofill.attach(this);
        webView.setOnLongClickListener(view -> actions.showLongPressMenu());
        // The flags carried by this result are decoded in onMenuResult.
        getSupportFragmentManager().setFragmentResultListener("menu_result", this,
            (key, result) -> onMenuResult(result.getInt("id"), result.getInt("flags")));
        getSupportFragmentManager().setFragmentResultListener("qrcode", this,
            (key, result) -> loadUrl(result.getString("qrcode")));
        getSupportFragmentManager().setFragmentResultListener("restore_tabs", this,
            (key, result) -> restoreTabs(result.getStringArray("tabs"), result.getString("selected")));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                Favicons.save(Shell.this, view.getUrl(), icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                boolean allowed = PageSettings.allowsLocation(origin);
                String fine = Manifest.permission.ACCESS_FINE_LOCATION;
                String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
                // The system dialog is shown only when the site allows location and the app holds
                // neither permission. Otherwise the prompt is answered at once with the site's
                // value, so a blocked site never triggers the system dialog.
                if (allowed && ContextCompat.checkSelfPermission(Shell.this, fine) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Shell.this, coarse) != PackageManager.PERMISSION_GRANTED) {
                    locationOrigin = origin;
                    locationCallback = callback;
                    locationPermission.launch(new String[]{fine, coarse});
                } else {
                    callback.invoke(origin, allowed, false);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                actions.onConsoleMessage(message);
                // Returning false keeps the web view's default console handling.
                return false;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tabLabel.setText(title);
                // The visit was first recorded without a title; it is recorded again now that the
                // title is known. With no tab open, the null URL makes recordVisit ignore the
                // call.
                recordVisit(currentTab < 0 ? null : tabs.get(currentTab), title);
            }
        });
        // Kept tabs are reopened before the intent is handled, so a mode-0 view intent then
        // replaces the restored current tab's page. The start page shows only if neither step
        // opened a tab.
        reopenTabs();
        handleIntent(getIntent());
        if (currentTab < 0) {
            showStartPage();
        }
    }

    /** With no tab open at start the home page shows without one; another address opens a tab. */
    private void showStartPage() {
        String home = FileRepositoryProvider.getSettings().getHomePageUrl();
        // show() returns false for addresses it does not render itself; those load as a normal
        // page, and loadUrl then opens the first tab.
        if (!HomePageBuilder.show(webView, home)) {
            loadUrl(home);
        }
    }

    /** The address bar above the web view, the tab bar with the current tab's title below it. */
    private void createBars() {
        // All three bars share this 48dp height.
        int barHeight = DimensionUtil.dp(this, 48);
        securityBar = new SecurityBarView(this);
        securityBar.setOnItemClickListener(this::onBarClick);
        securityBar.setOnItemLongClickListener(this::onBarLongClick);
        mainView.addView(securityBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        addressInput = new EditText(this);
        addressInput.setSingleLine(true);
        addressInput.setHint(R.string.str02bb);
        addressInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The input starts hidden; showAddressInput swaps it in for the security bar, and
        // loadInput swaps it back.
        addressInput.setVisibility(View.GONE);
        addressInput.setOnEditorActionListener((view, action, event) -> {
            loadInput(view.getText().toString());
            return true;
        });
        mainView.addView(addressInput, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        // A zero height with weight 1 makes the web view fill the space left between the bars.
        mainView.addView(webView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        tabBar = new TabBarView(this);
        tabBar.setOnItemClickListener(this::onBarClick);
        tabBar.setOnItemLongClickListener(this::onBarLongClick);
        tabLabel = new TextView(this);
        tabLabel.setSingleLine(true);
        tabLabel.setGravity(Gravity.CENTER_VERTICAL);
        tabBar.setTabContent(tabLabel);
        // Only swipes and taps act. Drag end and direction changes are ignored, and the drop
        // target is the view's own position.
        new DragTouchListener(tabLabel).setCallback(new DragTouchListener.DragCallback() {
            @Override
            public void onDragEnd() {
            }

            @Override
            public void onDirectionChanged(int direction) {
            }

            @Override
            public void onSwipe(int direction) {
                // A swipe to the left shows the next tab, to the right the one before.
                if (direction == 1 && currentTab + 1 < tabs.size()) {
                    // The bounds checks in these conditions make a swipe past the last or first
                    // tab do nothing.
                    selectTab(currentTab + 1);
                } else if (direction == 2 && currentTab > 0) {
                    selectTab(currentTab - 1);
                }
            }

            @Override
            public void onTap() {
                showAddressInput();
            }

            @Override
            public int[] getDropTarget(View view, int startRawX, int startRawY) {
                return new int[]{view.getLeft(), view.getTop()};
            }
        });
        mainView.addView(tabBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        // A null URL only sets the tab count; the title and security state wait for the first
        // page.
        updateBars(null);
    }

    /** The bars' buttons: told apart by their ids. */
    private void onBarClick(View view) {
        int id = view.getId();
        if (id == SecurityBarView.titleId) {
            showAddressInput();
        } else if (id == SecurityBarView.modeId) {
            webView.reload();
        } else if (id == TabBarView.firstButtonId && webView.canGoBack()) {
            webView.goBack();
        } else if (id == TabBarView.secondButtonId && webView.canGoForward()) {
            webView.goForward();
        } else if (id == TabBarView.thirdButtonId) {
            loadUrl(FileRepositoryProvider.getSettings().getHomePageUrl());
        } else if (id == TabBarView.lastButtonId) {
            showMenu();
        } else if (id == TabBarView.countLabelId) {
            openSavedTabs();
        }
    }

    /** Long presses on the bars: back lists the page's history, the address shows its QR code. */
    private boolean onBarLongClick(View view) {
        int id = view.getId();
        if (id == TabBarView.firstButtonId) {
            showHistory();
        } else if (id == SecurityBarView.titleId) {
            showQrCode();
        } else {
            // Returning false for other ids leaves the long press unhandled, so the default
            // behaviour applies.
            return false;
        }
        return true;
    }

    /** Shows the main menu for the current page at the bottom; its choice comes to onMenuResult. */
    public void showMenu() {
        // The menu gets the current URL, or null when no tab is open.
        GridMenuDialog.newInstance(currentTab < 0 ? null : tabs.get(currentTab), webView.getTitle(),
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM)
            .show(getSupportFragmentManager(), MENU_TAG);
    }

    /** Tells an open main menu the page's loading state (3: loaded). */
    private void updateMenuState(int state) {
        // The menu is found by its tag, and the state is forwarded only while the menu is shown;
        // onPageStarted sends 1.
        Fragment menu = getSupportFragmentManager().findFragmentByTag(MENU_TAG);
        if (menu instanceof GridMenuDialog) {
            ((GridMenuDialog) menu).updateMenuItemState(state);
        }
    }

    /** Shows the address input in place of the address bar, with the page's address selected. */
    public void showAddressInput() {
        securityBar.setVisibility(View.GONE);
        addressInput.setVisibility(View.VISIBLE);
        // The field is empty when no tab is open.
        addressInput.setText(currentTab < 0 ? "" : tabs.get(currentTab));
        addressInput.selectAll();
        addressInput.requestFocus();
    }

    /** Loads typed text: an address as it is, other text through the search URL setting. */
    public void loadInput(String text) {
        addressInput.setVisibility(View.GONE);
        securityBar.setVisibility(View.VISIBLE);
        text = text.trim();
        // Whitespace-only input just restores the bars and loads nothing.
        if (text.isEmpty()) {
            return;
        }
        UrlTools tools = UrlTools.instance;
        // Parsable text is normalised relative to the current tab's URL. Other text replaces %s in
        // the search URL, encoded, for example "cat food" becomes "cat%20food".
        loadUrl(tools.isParsable(text)
            ? tools.normalizeUrl(text, currentTab < 0 ? null : tabs.get(currentTab))
            : FileRepositoryProvider.getSettings().getSearchUrl().replace("%s", Uri.encode(text)));
    }

    /** The web view, or null when the system has none to give (no or a disabled provider). */
    private WebView createWebView() {
        try {
            // The constructor throws when the system cannot provide a web view; catching
            // RuntimeException turns every such failure into null.
            return new WebView(this);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_SEARCH.equals(intent.getAction())) {
            showAddressInput();
        } else if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // Mode 0 loads into the current tab, 2 opens a background tab, and any other value
            // opens a foreground tab. Every mode except 2 first closes the pages above the main
            // screen so the page is visible.
            int mode = intent.getIntExtra("mode", 0);
            if (mode != 2) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (mode == 0) {
                loadUrl(intent.getDataString());
            } else {
                openTab(intent.getDataString(), mode == 2);
            }
        }
    }

    /** Loads url in the current tab (a first tab when none is open). */
    public void loadUrl(String url) {
        if (url == null || webView == null) {
            return;
        }
        // A folder link opens the bookmarks page at that folder instead of loading anything.
        String folderId = FolderLinks.getFolderId(url);
        if (folderId != null) {
            BookmarkFragment.saveFolderState(folderId);
            openPage(BookmarkFragment.class, null);
            return;
        }
        if (currentTab < 0) {
            tabs.add(url);
            currentTab = 0;
        } else {
            // The page being replaced is saved among the saved tabs first. saveTab then uses the
            // web view's title, since the index is the current tab.
            saveTab(currentTab);
            tabs.set(currentTab, url);
        }
        showPage(url);
    }

    /** Keeps the tab's page among the saved tabs (with its title when it is the one shown). */
    private void saveTab(int index) {
        String url = tabs.get(index);
        // A tab with an empty URL, or a private tab, is never saved.
        if (!TextUtils.isEmpty(url) && !privateTabs.contains(index)) {
            FileRepositoryProvider.getTabs().save(url, index == currentTab ? webView.getTitle() : null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Private tabs are not kept.
        List<String> kept = new ArrayList<>();
        // current becomes the position the shown tab takes among the kept tabs. Example: tabs [A,
        // B private, C] with currentTab 2 keep [A, C] with current 1. When the shown tab is
        // private, current stays 0.
        int current = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (!privateTabs.contains(i)) {
                current = i == currentTab ? kept.size() : current;
                kept.add(tabs.get(i));
            }
        }
        // This runs on every stop, so a process killed in the background still has the list, with
        // ENDED false.
        new OpenTabs(this).keep(kept, current);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed so the settings holder no longer calls into this activity once
        // it is destroyed.
        FileRepositoryProvider.getSettings().unregisterListener(settingsListener);
        // Only a finishing activity, and not one recreated for a configuration change, saves all
        // tabs and marks the run ended. onStop has already kept the list before this runs.
        if (isFinishing()) {
            for (int i = 0; i < tabs.size(); i++) {
                saveTab(i);
            }
            new OpenTabs(this).ended();
        }
        actions.onDestroy();
        super.onDestroy();
    }

    /** Opens the tabs kept when Shell last stopped, when the restore mode says so. */
    private void reopenTabs() {
        OpenTabs open = new OpenTabs(this);
        // An empty list, which covers the restore mode being off, leaves currentTab at -1.
        List<String> kept = open.toReopen(FileRepositoryProvider.getSettings().getRestoreMode());
        if (!kept.isEmpty()) {
            tabs.addAll(kept);
            // selectTab loads the kept current index directly.
            selectTab(open.getCurrent());
        }
    }

    /** The system back key goes back in the page while no page is open above the main screen. */
    @Override
    public void onBackPressed() {
        // Back moves in the page's history only while no page is open above the main screen, so
        // open pages close first.
        if (webView != null && webView.canGoBack()
            && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Opens the saved tabs page; the tabs picked there come back as "restore_tabs". */
    public void openSavedTabs() {
        openPage(TabListFragment.class, null);
    }

    /** Opens saved tabs by id in the order given: the selected one in front, the rest behind. */
    public void restoreTabs(String[] ids, String selected) {
        for (String id : ids) {
            SavedTab tab = FileRepositoryProvider.getTabs().find(id);
            // Ids with no saved tab are skipped.
            if (tab != null) {
                // Every id except the selected one opens in the background. With no tab yet open,
                // even a background tab comes to the front, because openTab requires a shown tab
                // for background mode.
                openTab(tab.getUrl(), !id.equals(selected));
            }
        }
    }

    /** Lists the pages before and after the current one; the one picked is shown. */
    public void showHistory() {
        WebBackForwardList history = webView.copyBackForwardList();
        ChoicePopup popup = new ChoicePopup(this);
        // Entries are listed newest first, and each one's id is its offset from the current entry.
        // Example: 5 entries with current index 2 give ids 2, 1, -1, -2. The current entry is left
        // out.
        for (int i = history.getSize() - 1; i >= 0; i--) {
            WebHistoryItem item = history.getItemAtIndex(i);
            if (i != history.getCurrentIndex()) {
                popup.add(i - history.getCurrentIndex(),
                    TextUtils.isEmpty(item.getTitle()) ? item.getUrl() : item.getTitle());
            }
        }
        popup.setListener(new HistoryIdConsumer(popup));
        popup.show();
    }

    /** Opens url in a new tab; a background tab waits behind the current one. */
    public void openTab(String url, boolean background) {
        if (url == null) {
            return;
        }
        // Background opening needs a tab already shown; with none, the new tab opens in front so
        // the web view is not left empty.
        if (background && currentTab >= 0) {
            tabs.add(url);
            updateBars(null);
            return;
        }
        tabs.add(url);
        currentTab = tabs.size() - 1;
        // This check covers the case where no web view could be made.
        if (webView != null) {
            showPage(url);
        }
    }

    /** Shows the tab at index. */
    public void selectTab(int index) {
        // index must lie within tabs; no bounds check is made here.
        currentTab = index;
        showPage(tabs.get(index));
    }

    /** Puts the settings for url into the web view; returns the request headers its load sends. */
    public Map<String, String> applySettings(String url) {
        return pageSettings.apply(url);
    }

    /** The renderer is gone: its web view is dropped and the error screen offers a restart. */
    private void showRendererGone(WebView view) {
        mainView.removeView(view);
        // The dead web view is removed from the layout and destroyed before the error screen is
        // added.
        view.destroy();
        // commitAllowingStateLoss is used because this callback can arrive after the activity's
        // state has been saved.
        getSupportFragmentManager().beginTransaction()
            .add(PAGE_CONTAINER, ErrorFragment.class, ErrorFragment.newArgs(2))
            .commitAllowingStateLoss();
    }

    /** Auto refresh (main menu 38): the page loads again when the app comes back to the front. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The reload happens only when a tab is open; onRestart follows a stop, so the first start
        // is not affected.
        if (webView != null && currentTab >= 0 && FileRepositoryProvider.getSettings().isReloadEnabled()) {
            webView.reload();
        }
    }

    /**
     * The page the web view now shows (after back, forward, a history pick or a link followed):
     * the current tab, and so the bars, the QR code and the menu, take its address.
     */
    private void showCurrentPage(String url) {
        // Null URLs are ignored, and with no tab open the start page's own URL does not create a
        // tab (&& binds tighter than ||).
        if (url == null || currentTab < 0 && HomePageBuilder.URL.equals(url)) {
            return;
        }
        if (currentTab < 0) {
            // A link followed from the start page, which shows with no tab open: it opens the first.
            tabs.add(url);
            currentTab = 0;
        } else {
            tabs.set(currentTab, url);
        }
        // The visit is recorded without a title here; onReceivedTitle records it again once the
        // title is known.
        recordVisit(url, null);
        updateBars(url);
    }

    /**
     * Records the visit of a page of a normal tab in the history; with no title given (the
     * renderer reports it later), the page keeps the title it was recorded with.
     */
    private void recordVisit(String url, String title) {
        // The private check uses currentTab, so the visit belongs to whichever tab is shown.
        if (url == null || privateTabs.contains(currentTab)) {
            return;
        }
        HistoryRepository history = FileRepositoryProvider.getHistory();
        // The history lookup happens only when no title is given; a given title always replaces
        // the stored one.
        HistoryItem known = title == null ? history.findByUrl(url) : null;
        history.add(url, known == null ? title : known.getTitle());
    }

    /**
     * Block redirects (site settings row 9): a main-frame navigation that the page starts by
     * itself, with no user gesture, to another site is refused when it is on, asked about when it
     * is "Ask first" and followed when it is off.
     */
    private boolean holdRedirect(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        AppSettings values = FileRepositoryProvider.getSettings().getSettings();
        // Any one of these lets the navigation through: a subframe, a user gesture, the setting
        // off, or the same root domain as the page now shown.
        if (!request.isForMainFrame() || request.hasGesture() || !values.isBlockRedirectsOn()
                || UrlTools.instance.getRootDomain(url).equals(UrlTools.instance.getRootDomain(view.getUrl()))) {
            return false;
        }
        // When the setting is locked, the redirect is refused silently. Otherwise a confirmation
        // appears, and accepting it loads the URL into the current tab through loadUrl.
        if (!values.isBlockRedirectsLocked()) {
            Toasts.confirm(this, R.string.str00ba, getString(R.string.redirect_ask, url),
                (button, result) -> loadUrl(url));
        }
        // Returning true cancels the navigation in both cases.
        return true;
    }

    /** Loads url in the web view, records the visit and shows the page in the bars. */
    private void showPage(String url) {
        Map<String, String> headers = applySettings(url);
        // Pages the start page builder renders itself are not loaded by URL, so the headers are
        // used only for real loads.
        if (!HomePageBuilder.show(webView, url)) {
            webView.loadUrl(url, headers);
        }
        recordVisit(url, null);
        updateBars(url);
    }

    private void updateBars(String url) {
        // The tab count is refreshed on every call, even one with no URL.
        tabBar.setTabSize(tabs.size());
        if (url == null) {
            return;
        }
        String host = UrlTools.instance.getHost(url);
        // The full URL is shown when UrlTools finds no host.
        securityBar.setTitle(host.isEmpty() ? url : host);
        securityBar.updateSecureState(UrlTools.instance.isHttpsUrl(url), false);
        // The URL stands in for the title until the web view has one.
        tabLabel.setText(webView.getTitle() == null ? url : webView.getTitle());
    }

    /**
     * Acts on the main menu's choice ("menu_result" of the menu dialog): flags 1 is a click, 2 a
     * long click, +4 the item was disabled, +8 it was checked. Id 0 means nothing was chosen.
     */
    public void onMenuResult(int id, int flags) {
        // Bit 2 marks a long click; bit 4 (disabled) is read only by case 23.
        boolean longClick = (flags & 2) != 0;
        switch (id) {
            case 2:
                openPage(BookmarkFragment.class, null);
                break;
            case 7:
                if (currentTab >= 0) {
                    String url = tabs.get(currentTab);
                    BookmarkItem saved = FileRepositoryProvider.getBookmarks().findByUrl(url);
                    // An existing bookmark for the URL is edited; otherwise a new one is prefilled
                    // in the root folder.
                    openPage(BookmarkEditSheet.class, saved != null
                        ? BookmarkEditSheet.editArguments(saved.getId(), false)
                        : BookmarkEditSheet.newArguments(webView.getTitle(), url, FolderItem.ROOT_ID, false));
                }
                break;
            case 26:
                openPage(DomainSettingsFragment.class, DomainSettingsFragment.newArgs(
                    UrlTools.instance.getHost(currentTab < 0 ? null : tabs.get(currentTab))));
                break;
            case 29:
                openPage(SiteStyleFragment.class, null);
                break;
            case 1:
            case 5:
            case 8:
            case 16:
            case 27:
            case 38:
                // A click flips the toggle; a long click does something only for 8, which opens
                // the site rules page.
                if (!longClick) {
                    toggle(id);
                } else if (id == 8) {
                    openPage(SiteRulesFragment.class, null);
                }
                break;
            case 21:
                // finish leads to onDestroy with isFinishing true, which saves every tab and marks
                // the run ended.
                finish();
                break;
            case 35:
                openPage(MenuEditFragment.class, null);
                break;
            case 4:
                openPage(FileBrowserFragment.class, FileBrowserFragment.newInstance(true));
                break;
            case 13:
                openPage(OfflineCacheFragment.class, null);
                break;
            case 6:
                if (longClick) {
                    showQrCode();
                } else if (currentTab >= 0) {
                    UrlActions.share(this, tabs.get(currentTab));
                }
                break;
            case 25:
                openPage(QrScanFragment.class, null);
                break;
            case 28: // ad blocking: a click switches it, a long click opens its page
                if (longClick) {
                    openPage(SubscriptionsFragment.class, null);
                } else {
                    AppSettingsHolder holder = FileRepositoryProvider.getSettings();
                    AppSettings settings = holder.getSettings();
                    // The settings object is changed and then saved; saving triggers the settings
                    // listener, which applies the start settings again.
                    settings.setAdBlockEnabled(!settings.isAdBlockEnabled());
                    holder.saveSettings(settings);
                }
                break;
            case 23: // block element: asks for a selector, kept for the page's site
                // The picker is skipped while the item is disabled.
                if ((flags & 4) == 0) {
                    adBlocker.blockElement();
                }
                break;
            case 36:
                openAssistant();
                break;
            case 10:
                openPage(MenuFragment.class, null);
                break;
            default:
                // Every id not handled here, including 0, goes to MenuActions.
                actions.onMenuResult(id, flags);
                break;
        }
    }

    /** Flips the setting a menu toggle shows checked when on, and applies it. */
    private void toggle(int id) {
        AppSettingsHolder settings = FileRepositoryProvider.getSettings();
        AppSettings values = settings.getSettings();
        if (id == 1) {
            // Turning desktop mode off reloads the page to drop the injected wide viewport.
            // Turning it on injects the viewport at once through applyDesktopMode.
            settings.setDesktopMode(!settings.isDesktopMode());
            if (!settings.isDesktopMode()) {
                webView.reload();
            }
            applyDesktopMode();
        } else if (id == 5) {
            values.setCookiesOn(!values.isCookiesOn());
        } else if (id == 8) {
            values.setJavaScriptOn(!values.isJavaScriptOn());
        } else if (id == 16) {
            settings.setFullScreen(!settings.isFullScreen());
            applyFullScreen();
        } else if (id == 27) {
            values.setOpenWithAppEnabled(!values.isOpenWithAppEnabled());
        } else if (id == 38) {
            settings.setReloadEnabled(!settings.isReloadEnabled());
        }
        // saveSettings runs for every id, including those that change only the holder's own flags,
        // when values is saved unchanged.
        settings.saveSettings(values);
    }

    /** In desktop mode the page is laid out as wide as a desktop screen. */
    private void applyDesktopMode() {
        if (FileRepositoryProvider.getSettings().isDesktopMode()) {
            // The script gives the page a layout width of DESKTOP_WIDTH CSS pixels.
            webView.evaluateJavascript(ViewportScripts.buildViewportScript(this, DESKTOP_WIDTH), null);
        }
    }

    /** Full screen hides the status bar, unless the appearance page's switch keeps it shown. */
    private void applyFullScreen() {
        AppSettingsHolder settings = FileRepositoryProvider.getSettings();
        // The status bar is hidden only when full screen is on and the "status bar shown" switch
        // is off.
        SystemBars.applyToWindow(getWindow(), settings.isFullScreen() && !settings.isStatusBarShown());
    }

    /** The settings the screen and the app's connections follow: read at start and on change. */
    private void applyStartSettings() {
        applyOrientation();
        applyFullScreen();
        HttpProxy.apply(FileRepositoryProvider.getSettings().getProxy());
        // pageSettings is still null when onCreate first calls this, and its constructor applies
        // darkening itself.
        if (pageSettings != null) {
            pageSettings.applyDarkening();
        }
    }

    /** Turns the screen as the orientation setting says. */
    public void applyOrientation() {
        BackupSettingsFragment.applyOrientation(this, FileRepositoryProvider.getSettings().getOrientation());
    }

    /**
     * Shows the AI assistant with the current page attached. Its "result" asks for the editor of
     * a new AI service (starting from the built-in one) or for the prompt templates.
     */
    public void openAssistant() {
        FragmentManager manager = getSupportFragmentManager();
        // Opening the assistant registers this listener again, replacing the previous one for the
        // "result" key.
        manager.setFragmentResultListener("result", this, (key, result) -> {
            int action = result.getInt("action");
            if (action == ListViewModel.ACTION_PROVIDER) {
                openPage(ProviderEditFragment.class, ProviderEditFragment.createArgs("openai"));
            } else if (action == ListViewModel.ACTION_TEMPLATE) {
                showTemplates();
            }
        });
        if (currentTab < 0) {
            // With no tab open, the dialog opens without an attachment.
            PromptDialogFragment.newInstanceWithAttachment(null, null, Gravity.BOTTOM).show(manager, null);
            return;
        }
        // The page goes along with its text, which the renderer reads out of the document.
        String url = tabs.get(currentTab);
        String title = webView.getTitle();
        // The URL and title are captured before the asynchronous script, so the attachment matches
        // the page as it was when the assistant opened. The script's result arrives JSON-encoded
        // and is decoded by jsString.
        webView.evaluateJavascript("document.body ? document.body.innerText : ''", value -> {
            Attachment page = new Attachment(url, title, jsString(value));
            PromptDialogFragment.newInstanceWithAttachment(null, page, Gravity.BOTTOM).show(manager, null);
        });
    }

    /** The templates panel: the stored templates (a pick edits it), then a new one of each kind. */
    public void showTemplates() {
        List<PromptItem> templates = FileRepositoryProvider.getTemplates().getAll();
        // Two slots follow the templates. Example: with 3 templates, which 3 opens a new template
        // of type 1 (web page) and which 4 opens one of type 0 (input).
        String[] labels = new String[templates.size() + 2];
        for (int i = 0; i < templates.size(); i++) {
            labels[i] = templates.get(i).getTitle();
        }
        labels[templates.size()] = getString(R.string.template_new_webpage);
        labels[templates.size() + 1] = getString(R.string.template_new_input);
        DialogBuilder.create(this).setItemsWithClick(labels, (parent, view, which, id) -> {
            openPage(TemplateEditFragment.class, which < templates.size()
                ? TemplateEditFragment.idArgs(templates.get(which).getId())
                : TemplateEditFragment.typeArgs(which == templates.size() ? 1 : 0));
        }).show();
    }

    /** The string a script result holds (it comes JSON-encoded); null for anything else. */
    static String jsString(String value) {
        try {
            // Example: the JSON text "a\nb" in quotes decodes to a, a newline, and b. The text
            // null decodes to JSONObject.NULL, which is not a String, so the method returns null;
            // a null value also gives null.
            Object decoded = value == null ? null : new JSONTokener(value).nextValue();
            return decoded instanceof String ? (String) decoded : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Opens a page above the main screen and the pages before it; back returns to the last. */
    public void openPage(Class<? extends Fragment> page, Bundle args) {
        FragmentHelper.open(this, page, args);
    }

    /** Shows the QR code of the current page's URL. */
    public void showQrCode() {
        if (currentTab >= 0) {
            QrCodeDialog.newInstance(tabs.get(currentTab)).show(getSupportFragmentManager(), "qrcode");
        }
    }

    /** Asks the update server for the newest version and says whether it is newer. */
    public void checkForUpdate() {
        String installed = null;
        try {
            // When the package info is missing, installed stays null, so any non-null latest
            // version counts as available.
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String latest = UpdateServer.latestVersion(this);
        // Only equality is checked: any latest string that differs from the installed one is
        // reported as available.
        String message = latest == null || latest.equals(installed)
            ? getString(R.string.update_none) : getString(R.string.update_available, latest);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
