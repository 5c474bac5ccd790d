package app.browser.inject;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import app.browser.data.site.store.DomainSettingsRepository;
import app.chat.ui.PromptViewModel;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.bookmarks.BookmarkRepository;
import app.main.data.history.HistoryRepository;
import io.noties.markwon.Markwon;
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
    private final app.data.model.ItemRepository chats;
    private final app.core.data.item.ItemRepository prompts;
    private final app.core.ai.provider.ItemRepository providers;
    private Markwon markwon;

    private FileRepositoryProvider(Context context) {
        this.context = context;
        settings = new AppSettingsHolder(context);
        prefsStore = new PrefsStore(context.getSharedPreferences("store", Context.MODE_PRIVATE));
        domainSettings = new DomainSettingsRepository(context);
        bookmarks = new BookmarkRepository(context);
        history = new HistoryRepository(context);
        chats = new app.data.model.ItemRepository(context);
        prompts = new app.core.data.item.ItemRepository(context);
        providers = new app.core.ai.provider.ItemRepository(context);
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

    // The view models (see PromptViewModel.FACTORY).
    public static ViewModelProvider.Factory getFactory() {
        return PromptViewModel.FACTORY;
    }

    public static ViewModelProvider.Factory createFactory() {
        return getFactory();
    }

    public static ViewModelProvider.Factory viewModelFactory() {
        return getFactory();
    }

    // The assistant's chats, prompt templates and AI services.
    public static app.data.model.ItemRepository itemRepository() {
        return started().chats;
    }

    public static app.core.data.item.ItemRepository create() {
        return started().prompts;
    }

    public static app.core.ai.provider.ItemRepository getProviders() {
        return started().providers;
    }

    /** The Markdown renderer of the assistant's articles. */
    public static synchronized Markwon markdown() {
        FileRepositoryProvider provider = started();
        if (provider.markwon == null) {
            provider.markwon = Markwon.create(provider.context);
        }
        return provider.markwon;
    }
}
