package app.browser.inject;

import android.content.Context;

import app.backup.AccountFragment;
import app.backup.AccountFragmentBinder;
import app.browser.core.UserScripts;
import app.browser.data.site.store.DomainSettingsRepository;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.bookmarks.BookmarkRepository;
import app.main.data.history.HistoryRepository;
import app.main.ui.settings.HomePageStore;
import lib.common.storage.PrefsStore;

/**
 * The program's services: it creates the settings and the stores once and hands them out, and
 * fills the injected fields of the pages. Shell calls init first; a page hosted elsewhere gets it
 * started through from/get/getComponent.
 */
public class FileRepositoryProvider {

    private static FileRepositoryProvider instance;

    private final Context context;
    private final AppSettingsHolder settings;
    private final PrefsStore prefsStore;
    private final DomainSettingsRepository domainSettings;
    private final BookmarkRepository bookmarks;
    private final HistoryRepository history;
    private final HomePageStore homePage;
    private final UserScripts userScripts;

    private FileRepositoryProvider(Context context) {
        this.context = context;
        settings = new AppSettingsHolder(context);
        prefsStore = new PrefsStore(context.getSharedPreferences("store", Context.MODE_PRIVATE));
        domainSettings = new DomainSettingsRepository(context);
        bookmarks = new BookmarkRepository(context);
        history = new HistoryRepository(context);
        homePage = new HomePageStore(context);
        userScripts = new UserScripts(context);
    }

    /** Creates the services for this application, once (again for a new application). */
    public static synchronized FileRepositoryProvider init(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FileRepositoryProvider(app);
        }
        return instance;
    }

    public static FileRepositoryProvider from(Context context) {
        return init(context);
    }

    public static FileRepositoryProvider get(Context context) {
        return init(context);
    }

    public static FileRepositoryProvider getComponent(Context context) {
        return init(context);
    }

    private static synchronized FileRepositoryProvider started() {
        if (instance == null) {
            throw new IllegalStateException("FileRepositoryProvider.init(Context) was not called");
        }
        return instance;
    }

    // The settings.
    public static AppSettingsHolder getSettings() {
        return started().settings;
    }

    public static AppSettingsHolder getSettingsHolder() {
        return getSettings();
    }

    public static AppSettingsHolder getAppSettingsHolder() {
        return getSettings();
    }

    public static AppSettingsHolder getInstance() {
        return getSettings();
    }

    public static AppSettingsHolder get() {
        return getSettings();
    }

    /** The key-value store that backups include. */
    public static PrefsStore getPrefsStore() {
        return started().prefsStore;
    }

    // The sites with their own settings.
    public static DomainSettingsRepository getDomainSettingsRepository() {
        return started().domainSettings;
    }

    public static DomainSettingsRepository getDomainSettings() {
        return getDomainSettingsRepository();
    }

    // The bookmarks.
    public static BookmarkRepository getBookmarks() {
        return started().bookmarks;
    }

    public static BookmarkRepository getBookmarkArchive() {
        return getBookmarks();
    }

    // The pages visited.
    public static HistoryRepository getHistory() {
        return started().history;
    }

    public static HistoryRepository getHistoryArchive() {
        return getHistory();
    }

    /** The home page's options (its list, background effects, logo and custom text). */
    public static HomePageStore getHomePageStore() {
        return started().homePage;
    }

    /** The user's scripts. */
    public static UserScripts getUserScripts() {
        return started().userScripts;
    }

    /** The app's main database, the bookmarks, as the account page counts them. */
    public static BookmarkRepository getDatabase() {
        return getBookmarks();
    }

    /** Fills the account page's key-value store and settings. */
    public void injectAccountFragment(AccountFragment fragment) {
        AccountFragmentBinder.setClient(fragment, prefsStore);
        AccountFragmentBinder.setAccount(fragment, settings);
    }
}
