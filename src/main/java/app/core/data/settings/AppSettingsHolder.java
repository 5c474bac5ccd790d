/*
 * Wraps one private preferences file named "settings" with typed getters and setters, each keyed
 * by a constant below and each returning a fixed default when nothing is stored. Simple setters
 * write at once through their own editor with apply. Grouped values, such as the global settings,
 * the theme spec and a restored backup, go through a single editor so their keys land together.
 * The five sync-account keys are held apart: backups read, clear and restore every other key but
 * leave those untouched. Integer lists are kept as comma-joined text, and time and long values are
 * kept under prefixed keys.
 */
package app.core.data.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.browser.data.server.SyncServer;
import app.browser.data.settings.HiddenOptions;
import app.browser.menu.MenuItemFactory;
import app.main.data.prefs.ThemeSpec;
import app.main.storage.StorageOptions;
import mark.vib.R;

/**
 * The app's preferences, kept in one SharedPreferences file. Getters return the stored value or
 * its default (never null); value objects are copies that their setter saves.
 */
public class AppSettingsHolder {

    /** Base URL of the sync server; when set it replaces the built-in server addresses. */
    public static final String KEY_SERVER_URL = "server_url";

    /** Address of the folder of the offered filter lists; when set it replaces the built-in one. */
    public static final String KEY_FILTER_URL = "filter_url";

    /**
     * Chosen by the stored server index when no custom server URL is set; an index outside this
     * array falls back to the first entry.
     */
    private static final String[] SERVER_URLS = {
            "https://browser.example/sync/", "https://sync2.browser.example/sync/"};

    /**
     * These are the stored key names, so renaming one makes every install read its default for
     * that setting again.
     */
    private static final String TEXT_SIZE = "text_size";
    private static final String TEXT_SIZE_OVERRIDE = "text_size_override";
    private static final String PROFILE_ID = "profile_id";
    private static final String ORIENTATION = "orientation";
    private static final String LAYOUT_STYLE = "layout_style";
    private static final String THEME_COLOR = "theme_color";
    private static final String SIZE = "size";
    private static final String LAYOUT_ENTRY = "layout_entry";
    private static final String DARKEN_PAGES = "darken_pages";
    private static final String STATUS_BAR = "status_bar";
    private static final String MENU_VISIBLE = "menu_visible";
    private static final String MENU_HIDDEN = "menu_hidden";
    private static final String LONG_PRESS_OFF = "long_press_off";
    private static final String DESKTOP_MODE = "desktop_mode";
    private static final String FULL_SCREEN = "full_screen";
    private static final String AUTO_REFRESH = "auto_refresh";
    private static final String SERVER_INDEX = "server_index";
    private static final String LOGGED_IN = "logged_in";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String HIDDEN_OPTIONS = "hidden_options";
    private static final String DOWNLOAD_FOLDER = "download_folder";
    private static final String RESTORE_MODE = "restore_mode";
    private static final String LANGUAGE = "language";
    private static final String PENDING_CHANGES = "pending_changes";
    private static final String STORAGE_OPTION = "storage_option";
    private static final String HOME_PAGE = "home_page";
    /** Where typed text that is no address is looked up; %s stands for the text. */
    public static final String KEY_SEARCH_URL = "search_url";
    /** Where a page is translated (main-menu item 20); %s stands for the page's address. */
    public static final String KEY_TRANSLATE_URL = "translate_url";
    private static final String BACKUP_FLAGS = "backup_flags";
    private static final String PLAYER_PACKAGE = "player_package";
    private static final String AUTO_BACKUP = "auto_backup";
    private static final String PROXY = "proxy";
    private static final String FILTER_COUNT = "filter_count";
    private static final String ACCEPTABLE_ADS = "acceptable_ads";
    /**
     * Stored as a time, so the actual key carries the "time." prefix that setTime adds.
     */
    private static final String FILTER_UPDATE_TIME = "filter_subscriptions";

    /**
     * getAll, clear and putAll skip these keys, so a backup neither carries the login nor replaces
     * it.
     */
    private static final String[] ACCOUNT_KEYS = {
            KEY_SERVER_URL, SERVER_INDEX, LOGGED_IN, USER_NAME, PASSWORD};

    /**
     * The order is the mode order: getHomePageMode returns the index here, and the first entry is
     * the default home page.
     */
    private static final String[] HOME_PAGES = {"about:home", "about:blank", "about:bookmarks"};

    private final Context context;
    private final SharedPreferences prefs;

    public AppSettingsHolder(Context context) {
        // The application context outlives any activity that built this holder, so keeping it does
        // not hold on to a screen.
        this.context = context.getApplicationContext();
        // Every instance opens the same file, so values written through one are seen by all.
        this.prefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Stores text; null removes the key, so the getter gives its default again. */
    private void putString(String key, String value) {
        if (value == null) {
            // Removing the key, rather than storing "", lets the getter's default return; for
            // example, setHomePage(null) brings back the first home page.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private int[] getIds(String key, int[] def) {
        // There are three cases. No key gives def, "" gives an empty array (an explicitly empty
        // list), and otherwise "4,1,9" gives {4, 1, 9} in stored order. A part that is not an
        // integer makes parseInt throw NumberFormatException.
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return def;
        }
        // Needed because "".split(",") yields one empty part, which parseInt would reject.
        if (stored.isEmpty()) {
            return new int[0];
        }
        String[] parts = stored.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Integer.parseInt(parts[i]);
        }
        return ids;
    }

    private void putIds(String key, int[] ids) {
        // Joins the ids without a trailing comma, so {4, 1, 9} becomes "4,1,9". An empty array
        // becomes "", which getIds reads back as empty rather than as the default.
        StringBuilder text = new StringBuilder();
        if (ids != null) {
            for (int id : ids) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(id);
            }
        }
        // A null array removes the key, so the getter's default list applies again.
        putString(key, ids == null ? null : text.toString());
    }

    /**
     * Tells the listener (on the main thread) of each changed setting, as after a restore; the
     * caller keeps it, as the preferences hold it weakly.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // Global browsing settings.
    public AppSettings getSettings() {
        // Each call takes a fresh snapshot, so edits on an older copy are not visible in it until
        // they are saved.
        return new AppSettings(prefs);
    }

    public void saveSettings(AppSettings settings) {
        // One editor holds all the changed keys, so one apply commits them together.
        SharedPreferences.Editor editor = prefs.edit();
        settings.writeTo(editor);
        editor.apply();
    }

    // Text size in percent, 50 to 200 (default 100).
    public int getTextSize() {
        // The 50 to 200 range is not enforced here; whatever is stored is returned.
        return prefs.getInt(TEXT_SIZE, 100);
    }

    public void setTextSize(int percent) {
        putInt(TEXT_SIZE, percent);
    }

    // Whether the sites with their own text size use it instead of the default size.
    public boolean isTextSizeOverride() {
        return prefs.getBoolean(TEXT_SIZE_OVERRIDE, true);
    }

    public void setTextSizeOverride(boolean override) {
        putBoolean(TEXT_SIZE_OVERRIDE, override);
    }

    // User agent profile id (ProfileRepository); 0 is the default profile.
    public int getProfileId() {
        return prefs.getInt(PROFILE_ID, 0);
    }

    public void setProfileId(int profileId) {
        putInt(PROFILE_ID, profileId);
    }

    // Screen orientation, 1-based index into array0007 (default 1, follow system).
    public int getOrientation() {
        return prefs.getInt(ORIENTATION, 1);
    }

    public void setOrientation(int orientation) {
        putInt(ORIENTATION, orientation);
    }

    // Layout style, index into array0008.
    public int getLayoutStyle() {
        return prefs.getInt(LAYOUT_STYLE, 0);
    }

    public void setLayoutStyle(int style) {
        putInt(LAYOUT_STYLE, style);
    }

    // Theme colour, index into array0003.
    public int getThemeColor() {
        return prefs.getInt(THEME_COLOR, 0);
    }

    public void setThemeColor(int color) {
        putInt(THEME_COLOR, color);
    }

    // Size, index into array000a (default 1).
    public int getSize() {
        return prefs.getInt(SIZE, 1);
    }

    public void setSize(int size) {
        putInt(SIZE, size);
    }

    // The layout's entry on the home page and darkened pages (ThemeSpec, SettingsEntry).
    public SettingsEntry getCurrentEntry() {
        SettingsEntry entry = new SettingsEntry();
        // Same key as the preload flag of getThemeSpec, so saving either object changes what the
        // other reads.
        entry.setActive(prefs.getBoolean(LAYOUT_ENTRY, false));
        return entry;
    }

    public void saveEntry(SettingsEntry entry) {
        putBoolean(LAYOUT_ENTRY, entry.isActive());
    }

    public ThemeSpec getThemeSpec() {
        return new ThemeSpec(prefs.getBoolean(LAYOUT_ENTRY, false),
                prefs.getBoolean(DARKEN_PAGES, false));
    }

    public void setThemeSpec(ThemeSpec spec) {
        // One editor, so both flags are written together.
        prefs.edit().putBoolean(LAYOUT_ENTRY, spec.isPreload())
                .putBoolean(DARKEN_PAGES, spec.isDarken()).apply();
    }

    // Status bar shown.
    public boolean isStatusBarShown() {
        return prefs.getBoolean(STATUS_BAR, false);
    }

    public void setStatusBarShown(boolean shown) {
        putBoolean(STATUS_BAR, shown);
    }

    // Main-menu items in order; null restores the default (every known item, shown).
    public int[] getVisibleMenuIds() {
        // The default list comes from the menu factory's ids, sorted ascending so its order
        // doesn't depend on the set's iteration order.
        Set<Integer> known = MenuItemFactory.getVisibleMenuIds();
        int[] ids = new int[known.size()];
        int i = 0;
        for (int id : known) {
            ids[i++] = id;
        }
        Arrays.sort(ids);
        // A stored list, even an empty one, wins over this default.
        return getIds(MENU_VISIBLE, ids);
    }

    public void setVisibleMenuIds(int[] ids) {
        putIds(MENU_VISIBLE, ids);
    }

    public int[] getHiddenMenuIds() {
        // An unset key reads as an empty list, so nothing is hidden by default.
        return getIds(MENU_HIDDEN, new int[0]);
    }

    public void setHiddenMenuIds(int[] ids) {
        putIds(MENU_HIDDEN, ids);
    }

    // Long-press menu entries switched off; null switches all on again.
    public int[] getToolbarIds() {
        // An empty list means every long-press entry is on, and setToolbarIds(null) removes the
        // key with the same result.
        return getIds(LONG_PRESS_OFF, new int[0]);
    }

    public void setToolbarIds(int[] ids) {
        putIds(LONG_PRESS_OFF, ids);
    }

    public boolean isDesktopMode() {
        return prefs.getBoolean(DESKTOP_MODE, false);
    }

    public void setDesktopMode(boolean on) {
        putBoolean(DESKTOP_MODE, on);
    }

    public boolean isFullScreen() {
        return prefs.getBoolean(FULL_SCREEN, false);
    }

    public void setFullScreen(boolean on) {
        putBoolean(FULL_SCREEN, on);
    }

    public boolean isReloadEnabled() {
        return prefs.getBoolean(AUTO_REFRESH, false);
    }

    public void setReloadEnabled(boolean on) {
        putBoolean(AUTO_REFRESH, on);
    }

    /**
     * Every stored setting but the sync account's (server, login, name and password), for a
     * backup.
     */
    public Map<String, ?> getAll() {
        // A copy, so removing the account keys leaves the stored preferences untouched. The
        // prefixed time and long entries are included.
        Map<String, Object> all = new HashMap<>(prefs.getAll());
        all.keySet().removeAll(Arrays.asList(ACCOUNT_KEYS));
        return all;
    }

    /** Forgets every setting but the sync account's, so that each reads as its default. */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removing exactly getAll's keys keeps the account, while every other getter falls back to
        // its default.
        for (String key : getAll().keySet()) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Stores each setting of a backup (as getAll gave them); the sync account stays. */
    public void putAll(Map<String, ?> values) {
        SharedPreferences.Editor editor = prefs.edit();
        // Keys absent from the map keep their current values, and a value of any other type, such
        // as a string set, is skipped silently.
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Account keys found in the map are ignored, so a restore never changes the login.
            if (Arrays.asList(ACCOUNT_KEYS).contains(entry.getKey())) {
                continue;
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        editor.apply();
    }

    // Sync account.
    public SyncServer getServer() {
        // A custom server URL always wins over the built-in list. For example, with no URL stored
        // and index 5, the first built-in server is used because 5 is out of range.
        String url = prefs.getString(KEY_SERVER_URL, null);
        if (url == null) {
            int index = getServerIndex();
            url = SERVER_URLS[index >= 0 && index < SERVER_URLS.length ? index : 0];
        }
        return new SyncServer(url);
    }

    public int getServerIndex() {
        return prefs.getInt(SERVER_INDEX, 0);
    }

    public void setServerIndex(int index) {
        putInt(SERVER_INDEX, index);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(LOGGED_IN, loggedIn);
    }

    public String getUserName() {
        return prefs.getString(USER_NAME, "");
    }

    public void setUserName(String name) {
        putString(USER_NAME, name);
    }

    public String getPassword() {
        // As an account key it is left out of backups and kept by clear.
        return prefs.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        putString(PASSWORD, password);
    }

    public HiddenOptions getHiddenOptions() {
        return new HiddenOptions(prefs.getBoolean(HIDDEN_OPTIONS, false));
    }

    public void setHiddenOptions(HiddenOptions options) {
        putBoolean(HIDDEN_OPTIONS, options.isEnabled());
    }

    // Download folder: a tree uri, or a path under external storage ("Download" by default).
    public String getDownloadFolder() {
        // The default is the platform's standard Download directory name, taken as a path under
        // the chosen storage.
        return prefs.getString(DOWNLOAD_FOLDER, Environment.DIRECTORY_DOWNLOADS);
    }

    public void setDownloadFolder(String folder) {
        putString(DOWNLOAD_FOLDER, folder);
    }

    /** The folder as the user reads it: a tree uri's document id, else the full path. */
    public String getDownloadFolderSummary(Context context) {
        String folder = getDownloadFolder();
        // Only content uris are treated as trees; any other text is joined as a child of the
        // storage option's directory.
        if (folder.startsWith("content://")) {
            return Uri.parse(folder).getLastPathSegment();
        }
        return new File(StorageOptions.getInstance().getDirectory(context, getStorageOption()),
                folder).getAbsolutePath();
    }

    // Tab restore mode, index into array0006.
    public int getRestoreMode() {
        return prefs.getInt(RESTORE_MODE, 0);
    }

    public void setRestoreMode(int mode) {
        putInt(RESTORE_MODE, mode);
    }

    /** Language code; "" follows the system. */
    public String getLanguage() {
        return prefs.getString(LANGUAGE, "");
    }

    public void setLanguage(String language) {
        // null removes the key, which then reads back as "" and so follows the system again.
        putString(LANGUAGE, language);
    }

    /** Changes that still have to be applied after the restart (SettingsChanges mask). */
    public void setPendingChanges(int mask) {
        putInt(PENDING_CHANGES, mask);
    }

    public String getStorageOption() {
        // Empty when no storage option has been chosen; getDownloadFolderSummary passes it on as
        // it stands.
        return prefs.getString(STORAGE_OPTION, "");
    }

    public void setStorageOption(String option) {
        putString(STORAGE_OPTION, option);
    }

    // Home page: about:home, about:blank, about:bookmarks or a custom URL.
    public void setHomePage(String url) {
        putString(HOME_PAGE, url);
    }

    public String getHomePageUrl() {
        // With nothing stored the first home page is used; a stored custom URL is returned as it
        // was saved.
        return prefs.getString(HOME_PAGE, HOME_PAGES[0]);
    }

    public String getSearchUrl() {
        return prefs.getString(KEY_SEARCH_URL, "https://duckduckgo.com/?q=%s");
    }

    public String getTranslateUrl() {
        return prefs.getString(KEY_TRANSLATE_URL, "https://translate.google.com/translate?sl=auto&u=%s");
    }

    /** 0 to 2 for the three about: pages, 3 for a custom URL (index into array0004). */
    public int getHomePageMode() {
        // An exact string match, so "about:blank" gives 1, while "about:Blank" or any other URL
        // gives 3.
        int mode = Arrays.asList(HOME_PAGES).indexOf(getHomePageUrl());
        return mode < 0 ? 3 : mode;
    }

    /** Backup contents, one bit per row of the "include in backup" dialog (all by default). */
    public int getBackupFlags() {
        // 31 sets the five lowest bits, so every row is included when nothing is stored.
        return prefs.getInt(BACKUP_FLAGS, 31);
    }

    public void setBackupFlags(int flags) {
        putInt(BACKUP_FLAGS, flags);
    }

    public void setAutoBackup(boolean autoBackup) {
        putBoolean(AUTO_BACKUP, autoBackup);
    }

    /** Package of the video player app; "" is the default player. */
    public String getPlayerPackage() {
        return prefs.getString(PLAYER_PACKAGE, "");
    }

    public void setPlayerPackage(String packageName) {
        putString(PLAYER_PACKAGE, packageName);
    }

    /** The proxy's host:port, or "Off" when none is set. */
    public String getProxySummary() {
        String proxy = getProxy();
        // Only an empty value counts as none; text made only of spaces is shown as it stands.
        return proxy.isEmpty() ? context.getString(R.string.str007f) : proxy;
    }

    /** The proxy's host:port; "" for none. */
    public String getProxy() {
        return prefs.getString(PROXY, "");
    }

    public void setProxy(String proxy) {
        putString(PROXY, proxy);
    }

    // Ad blocking.
    public int getFilterCount() {
        return prefs.getInt(FILTER_COUNT, 0);
    }

    public void setFilterCount(int count) {
        putInt(FILTER_COUNT, count);
    }

    public String getFilterListUrl() {
        // The built-in filter list folder is used until a custom address is stored under
        // KEY_FILTER_URL.
        return prefs.getString(KEY_FILTER_URL, "https://easylist.to/easylist/");
    }

    /** When the filter lists were last updated, in ms since 1970 (0 for never). */
    public long getFilterUpdateTime() {
        // Reads the entry setTime writes for FILTER_UPDATE_TIME, so the prefix here must match
        // setTime's.
        return prefs.getLong("time." + FILTER_UPDATE_TIME, 0L);
    }

    // "Allow acceptable ads".
    public boolean isAcceptableAdsAllowed() {
        return prefs.getBoolean(ACCEPTABLE_ADS, false);
    }

    public void setAcceptableAdsAllowed(boolean enabled) {
        putBoolean(ACCEPTABLE_ADS, enabled);
    }

    public FilterSettings getFilterSettings() {
        // Uses the AppSettings key, so this copy and AppSettings.isAutoUpdate see the same stored
        // flag.
        return new FilterSettings(prefs.getBoolean(AppSettings.FILTER_AUTO_UPDATE, false));
    }

    public void saveFilterSettings(FilterSettings filter) {
        putBoolean(AppSettings.FILTER_AUTO_UPDATE, filter.getValue());
    }

    /** Stores a time; kept apart from setLong's values even under the same key. */
    public void setTime(String key, long time) {
        // For example, setTime("x", 5) stores "time.x" and setLong("x", 7) stores "long.x", so
        // neither overwrites the other.
        prefs.edit().putLong("time." + key, time).apply();
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong("long." + key, value).apply();
    }

    public long getLong(String key) {
        // 0 when nothing was stored under the key.
        return prefs.getLong("long." + key, 0L);
    }
}
