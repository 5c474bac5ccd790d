/*
 * Keeps one FileRepositoryProvider per application context in a static field: init builds it, and
 * every static getter goes through instance(), which throws until init has run. The constructor
 * makes each store eagerly and starts the filter engine's reload on another thread, while the
 * download store and the Markdown renderer are built on first request. The inject methods copy
 * these shared objects into page fragments, directly or through each page's binder class.
 * getViewModelFactory builds view models from the same objects, so all pages see one copy of each
 * store.
 */
package app.browser.inject;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;

import app.backup.AccountFragment;
import app.backup.AccountFragmentBinder;
import app.backup.BackupSettingsFragment;
import app.backup.UrlListFragment;
import app.backup.UrlListFragmentBinder;
import app.browser.core.UserScripts;
import app.browser.data.site.store.DomainSettingsRepository;
import app.browser.data.tabs.SavedTabStore;
import app.browser.share.TabListFragment;
import app.browser.share.TabRepositoryInjector;
import app.chat.ui.PromptViewModel;
import app.core.base.util.ThreadUtils;
import app.core.data.settings.AppSettingsHolder;
import app.domain.settings.SiteRulesViewModel;
import app.domain.settings.SiteRulesViewModel_Factory;
import app.domain.settings.SiteStyleViewModel;
import app.files.data.model.FileRepository;
import app.main.data.bookmarks.BookmarkRepository;
import app.main.data.history.HistoryRepository;
import app.main.storage.StorageOptions;
import app.main.ui.settings.HomePageStore;
import app.offline.cache.ui.OfflineCacheFragment;
import app.offline.cache.ui.OfflineCacheViewModel;
import app.subscriptions.FilterEditorFragment;
import app.subscriptions.FilterEditorInjector;
import app.subscriptions.SubscriptionsFragment;
import app.subscriptions.SubscriptionsFragmentInjector;
import app.subscriptions.SubscriptionsListFragment;
import app.subscriptions.SubscriptionsListInjector;
import d.h.c.FilterEngine;
import d.h.d.FileStore;
import io.noties.markwon.Markwon;
import lib.common.storage.PrefsStore;
import lib.core.data.site.SiteStore;

/**
 * The program's services: it creates the settings and the stores once and hands them out, and
 * fills the injected fields of the pages. Shell calls init first; a page hosted elsewhere calls it
 * too, to get it started.
 */
public class FileRepositoryProvider {

    /**
     * Replaced by init when it gets a different application context; read and written only under
     * the class lock.
     */
    private static FileRepositoryProvider instance;

    /**
     * Always the application context, since the constructor is private and init converts the given
     * context before calling it.
     */
    private final Context context;
    private final AppSettingsHolder settings;
    private final PrefsStore prefsStore;
    private final DomainSettingsRepository domainSettings;
    private final BookmarkRepository bookmarks;
    private final HistoryRepository history;
    private final FileRepository passwords;
    private final SiteStore siteStore;
    /**
     * Not final: null until getDownloads first asks, then built under this object's lock.
     */
    private FileStore downloads;
    private final SavedTabStore tabs;
    private final FilterEngine filterEngine;
    private final HomePageStore homePage;
    private final UserScripts userScripts;
    private final app.data.model.ItemRepository chats;
    private final app.core.data.item.ItemRepository prompts;
    private final app.core.ai.provider.ItemRepository providers;
    /**
     * Null until markdown first asks for it, then built under the class lock.
     */
    private Markwon markwon;

    private FileRepositoryProvider(Context context) {
        this.context = context;
        settings = new AppSettingsHolder(context);
        // A preferences file named store, private to the app, backs the key-value store.
        prefsStore = new PrefsStore(context.getSharedPreferences("store", Context.MODE_PRIVATE));
        domainSettings = new DomainSettingsRepository(context);
        bookmarks = new BookmarkRepository(context);
        history = new HistoryRepository(context);
        passwords = new FileRepository(context);
        siteStore = new SiteStore(context);
        tabs = new SavedTabStore(context);
        filterEngine = new FilterEngine(context, settings);
        // The reload runs off the calling thread, so init does not wait for it and the engine can
        // be handed out before the reload finishes.
        ThreadUtils.runAsync(filterEngine::reload);
        homePage = new HomePageStore(context);
        userScripts = new UserScripts(context);
        chats = new app.data.model.ItemRepository(context);
        prompts = new app.core.data.item.ItemRepository(context);
        providers = new app.core.ai.provider.ItemRepository(context);
    }

    /** Creates the services for this application, once (again for a new application). */
    public static synchronized FileRepositoryProvider init(Context context) {
        Context app = context.getApplicationContext();
        // Compares by identity: the same application context returns the existing services, while
        // a different one replaces them with freshly built stores.
        if (instance == null || instance.context != app) {
            instance = new FileRepositoryProvider(app);
        }
        return instance;
    }

    /** The services made by init, also for the members that are not static. */
    public static synchronized FileRepositoryProvider instance() {
        // Every static getter comes through here, so any of them called before init throws this
        // exception.
        if (instance == null) {
            throw new IllegalStateException("FileRepositoryProvider.init(Context) was not called");
        }
        return instance;
    }

    // The settings.
    public static AppSettingsHolder getSettings() {
        return instance().settings;
    }

    /** The key-value store that backups include. */
    public static PrefsStore getPrefsStore() {
        return instance().prefsStore;
    }

    // The sites with their own settings.
    public static DomainSettingsRepository getDomainSettings() {
        return instance().domainSettings;
    }

    // The bookmarks.
    public static BookmarkRepository getBookmarks() {
        return instance().bookmarks;
    }

    // The pages visited.
    public static HistoryRepository getHistory() {
        return instance().history;
    }

    // The saved passwords.
    public static FileRepository getFileRepository() {
        return instance().passwords;
    }

    /** The saved passwords, as the backup sees them (see FileRepository.isRestricted). */
    public static FileRepository getAccount() {
        return getFileRepository();
    }

    /**
     * Sets the backup settings page's fields directly; it is not static, so callers reach it
     * through instance() or the value init returns.
     */
    public void inject(BackupSettingsFragment fragment) {
        fragment.prefs = settings;
        fragment.prefsStore = prefsStore;
        fragment.bookmarks = bookmarks;
    }

    // The sites of the site list.
    public static SiteStore getSiteStore() {
        return instance().siteStore;
    }

    public void injectUrlListFragment(UrlListFragment fragment) {
        // The site list page gets the per-site settings repository through its binder.
        UrlListFragmentBinder.setStore(fragment, domainSettings);
    }

    /** The application, for helpers that get no context. */
    public static Context getContext() {
        return instance().context;
    }

    // The view models.
    /**
     * Makes every page's view models: the site pages' with the stores they use, the assistant's
     * through {@link PromptViewModel#FACTORY} (one shared state), the others with the application
     * or their no-argument constructor.
     */
    public static ViewModelProvider.Factory getViewModelFactory() {
        // A new factory on each call; it keeps no state and looks the stores up in each create.
        return new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // These two checks match the exact class, so a subclass of either view model falls
                // through to the later branches.
                if (modelClass == SiteStyleViewModel.class) {
                    return modelClass.cast(new SiteStyleViewModel(getDomainSettings(), getSettings()));
                }
                if (modelClass == SiteRulesViewModel.class) {
                    // The generated factory takes providers of its two dependencies; the method
                    // references look the stores up when get builds the model.
                    return modelClass.cast(SiteRulesViewModel_Factory.create(
                            FileRepositoryProvider::getDomainSettings,
                            FileRepositoryProvider::getSettings).get());
                }
                // Matches PromptViewModel and also any class it extends, so the shared FACTORY
                // answers requests for those types too.
                if (modelClass.isAssignableFrom(PromptViewModel.class)) {
                    return PromptViewModel.FACTORY.create(modelClass);
                }
                // Everything else goes here: the cast relies on the context that init stored being
                // the Application, and the AndroidX factory then builds the model.
                return new ViewModelProvider.AndroidViewModelFactory((Application) instance().context)
                        .create(modelClass);
            }
        };
    }

    /** Gives the saved-pages page its list of saved pages. */
    public static void inject(OfflineCacheFragment fragment) {
        // Scoped to the fragment, so the model lasts as long as that page and is kept when the
        // page is recreated.
        fragment.offlineCache = new ViewModelProvider(fragment, getViewModelFactory()).get(OfflineCacheViewModel.class);
    }

    // The downloads.
    /** The download records and their engine, made on first use. */
    public static FileStore getDownloads() {
        FileRepositoryProvider services = instance();
        // Locks the services object, not the class, so this does not wait on markdown or init.
        synchronized (services) {
            if (services.downloads == null) {
                services.downloads = new FileStore(services.context);
            }
            return services.downloads;
        }
    }

    /**
     * The download folder: a document tree uri or an absolute folder path (the setting's folder
     * under external storage).
     */
    public String getRootPath() {
        String folder = settings.getDownloadFolder();
        return folder.startsWith("content://") || folder.startsWith(File.separator)
            ? folder : new File(StorageOptions.getInstance().getDirectory(context,
                settings.getStorageOption()), folder).getAbsolutePath();
    }

    public void setRootPath(String folder) {
        // Stores the value as given; getRootPath resolves a relative name each time it is read, so
        // a later change of storage option moves the folder.
        settings.setDownloadFolder(folder);
    }

    // The pages the open tabs had.
    public static SavedTabStore getTabs() {
        return instance().tabs;
    }

    public void inject(TabListFragment fragment) {
        // The tab list page gets the saved tab store through its injector.
        TabRepositoryInjector.injectRepository(fragment, tabs);
    }

    // Ad blocking.
    public static FilterEngine getFilterEngine() {
        return instance().filterEngine;
    }

    public void injectEditor(FilterEditorFragment fragment) {
        FilterEditorInjector.injectStore(fragment, filterEngine);
    }

    /**
     * Both subscription pages get the same settings and filter engine, so a change made through
     * one is seen by the other.
     */
    public void injectSettings(SubscriptionsFragment fragment) {
        SubscriptionsFragmentInjector.injectSettingsHolder(fragment, settings);
        SubscriptionsFragmentInjector.injectFilterEngine(fragment, filterEngine);
    }

    public void injectSubscriptions(SubscriptionsListFragment fragment) {
        SubscriptionsListInjector.injectSettingsHolder(fragment, settings);
        SubscriptionsListInjector.injectFilterEngine(fragment, filterEngine);
    }

    /** The home page's options (its list, background effects, logo and custom text). */
    public static HomePageStore getHomePageStore() {
        return instance().homePage;
    }

    /** The user's scripts. */
    public static UserScripts getUserScripts() {
        return instance().userScripts;
    }

    /** Fills the account page's key-value store and settings. */
    public void injectAccountFragment(AccountFragment fragment) {
        // The binder takes the key-value store as the page's client and the settings as its
        // account.
        AccountFragmentBinder.setClient(fragment, prefsStore);
        AccountFragmentBinder.setAccount(fragment, settings);
    }

    // The assistant's chats, prompt templates and AI services.
    public static app.data.model.ItemRepository getChats() {
        return instance().chats;
    }

    public static app.core.data.item.ItemRepository getTemplates() {
        return instance().prompts;
    }

    public static app.core.ai.provider.ItemRepository getProviders() {
        return instance().providers;
    }

    /** The Markdown renderer of the assistant's articles. */
    public static synchronized Markwon markdown() {
        // Uses the class lock while getDownloads locks the instance, so these two lazy values
        // never wait on each other; Markwon.create makes one renderer from the application context
        // for all articles.
        FileRepositoryProvider provider = instance();
        if (provider.markwon == null) {
            provider.markwon = Markwon.create(provider.context);
        }
        return provider.markwon;
    }
}
