/*
 * Holds a snapshot of every stored preference, plus a record of the keys its setters touched, so a
 * screen can edit freely and then write back just those keys. Getters read the snapshot and fall
 * back to a fixed default when a key is missing or holds another type. Setters update both the
 * snapshot and the change record. A copy never sees writes made to the store after it was built,
 * and saving writes only its own changes, so two copies edited side by side don't overwrite each
 * other's untouched keys.
 */
package app.core.data.settings;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of the global browsing settings, read from the preferences when it is made. Setters
 * change the copy only; AppSettingsHolder.save/saveSettings write the changed values back.
 * Each group of names below reads and writes one stored value.
 */
public class AppSettings {

    /**
     * These strings are the stored preference keys, so renaming one makes existing installs read
     * its default again. They are package-visible because AppSettingsHolder reads
     * FILTER_AUTO_UPDATE directly.
     */
    static final String JAVASCRIPT = "javascript";
    static final String IMAGES = "images";
    static final String IMAGES_WIFI_ONLY = "images_wifi_only";
    static final String SAVE_PASSWORDS = "save_passwords";
    static final String LOCATION = "location";
    static final String BLOCK_REDIRECTS = "block_redirects";
    static final String BLOCK_REDIRECTS_LOCKED = "block_redirects_locked";
    static final String VIBRATION_AUTO = "vibration_auto";
    static final String AD_BLOCK = "ad_block";
    static final String COOKIES = "cookies";
    static final String ZOOM_AUTO = "zoom_auto";
    static final String AUTO_SAVE_AUTO = "auto_save_auto";
    static final String CACHE_MODE = "cache_mode";
    static final String SAVE_MODE = "save_mode";
    static final String NOTIFICATIONS = "notifications";
    static final String USER_AGENT_AUTO = "user_agent_auto";
    static final String DO_NOT_TRACK = "do_not_track";
    static final String POPUPS = "popups";
    static final String BLOCK_APPS = "block_apps";
    static final String OPEN_WITH_APP = "open_with_app";
    static final String ELEMENT_BLOCKING = "element_blocking";
    static final String FILTER_AUTO_UPDATE = "filter_auto_update";

    /**
     * Every stored entry of every type, copied once at construction; reads never go back to the
     * preferences.
     */
    private final Map<String, Object> values;
    /**
     * Only keys written through set go in here, holding only Boolean or Integer values, and
     * writeTo relies on that.
     */
    private final Map<String, Object> changes = new HashMap<>();

    AppSettings(SharedPreferences prefs) {
        values = new HashMap<>(prefs.getAll());
    }

    /**
     * A missing key, or a value of another type such as an int stored under a flag key, yields def
     * rather than failing.
     */
    private boolean flag(String key, boolean def) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * Same fallback rule as flag, for the int-valued modes.
     */
    private int number(String key, int def) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : def;
    }

    /**
     * Writing to values as well keeps the getters in step with unsaved edits on this copy.
     */
    private void set(String key, boolean value) {
        values.put(key, value);
        changes.put(key, value);
    }

    private void set(String key, int value) {
        values.put(key, value);
        changes.put(key, value);
    }

    /** Writes the values changed on this copy. */
    void writeTo(SharedPreferences.Editor editor) {
        // A key set twice leaves one entry holding the last value, and an empty change map writes
        // nothing.
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            if (change.getValue() instanceof Integer) {
                editor.putInt(change.getKey(), (Integer) change.getValue());
            } else {
                // Anything that is not an Integer is a Boolean here, because the two set overloads
                // are the only writers of changes.
                editor.putBoolean(change.getKey(), (Boolean) change.getValue());
            }
        }
    }

    // JavaScript (row "str0028"): allowed or blocked.
    public boolean isJavaScriptOn() {
        return flag(JAVASCRIPT, true);
    }

    public void setJavaScriptOn(boolean on) {
        set(JAVASCRIPT, on);
    }

    // Images (row "str019a"): on or off, or only on Wi-Fi.
    public boolean isImagesOn() {
        return flag(IMAGES, true);
    }

    public boolean isImagesWifiOnly() {
        return flag(IMAGES_WIFI_ONLY, false);
    }

    public void setImagesOn(boolean value) {
        set(IMAGES, value);
    }

    public void setImagesWifiOnly(boolean value) {
        set(IMAGES_WIFI_ONLY, value);
    }

    // Offer to save passwords (row "str0225").
    public boolean isSaveEnabled() {
        return flag(SAVE_PASSWORDS, true);
    }

    public void setSaveEnabled(boolean enabled) {
        set(SAVE_PASSWORDS, enabled);
    }

    // Location (row "str01c2").
    public boolean isLocationOn() {
        return flag(LOCATION, true);
    }

    public void setLocationOn(boolean value) {
        set(LOCATION, value);
    }

    // Row "str00ba": on, and whether the "ask first" form is locked off.
    public boolean isBlockRedirectsOn() {
        return flag(BLOCK_REDIRECTS, true);
    }

    public boolean isBlockRedirectsLocked() {
        return flag(BLOCK_REDIRECTS_LOCKED, false);
    }

    public void setBlockRedirectsOn(boolean value) {
        set(BLOCK_REDIRECTS, value);
    }

    public void setBlockRedirectsLocked(boolean value) {
        set(BLOCK_REDIRECTS_LOCKED, value);
    }

    // Vibration (row "str026f"): automatic or off.
    public boolean isVibrate() {
        return flag(VIBRATION_AUTO, false);
    }

    public void setVibrate(boolean value) {
        set(VIBRATION_AUTO, value);
    }

    // Ad blocking (row and screen "str007b").
    public boolean isAdBlockEnabled() {
        return flag(AD_BLOCK, true);
    }

    public void setAdBlockEnabled(boolean enabled) {
        set(AD_BLOCK, enabled);
    }

    // Cookies (row "str001d", also main-menu item 5).
    public boolean isCookiesOn() {
        return flag(COOKIES, true);
    }

    public void setCookiesOn(boolean on) {
        set(COOKIES, on);
    }

    // Zoom (row "str0201"): automatic or off.
    public boolean isZoomDefault() {
        return flag(ZOOM_AUTO, true);
    }

    public void setZoomDefault(boolean value) {
        set(ZOOM_AUTO, value);
    }

    // Auto save (row "str0088"): automatic or off.
    public boolean isAutoSaveDefault() {
        return flag(AUTO_SAVE_AUTO, false);
    }

    public void setAutoSaveDefault(boolean value) {
        set(AUTO_SAVE_AUTO, value);
    }

    // Cache (row "str00a5"): 1 on, 2 off, 3 automatic.
    public int getCache() {
        // With nothing stored the cache reads as 1 (on). Values outside 1 to 3 are returned as
        // they are.
        return number(CACHE_MODE, 1);
    }

    public void setCache(int value) {
        set(CACHE_MODE, value);
    }

    // Data saver (row "str022e"): 1 on, 2 off, 3 automatic.
    public int getSaveMode() {
        // Defaults to 2 (off).
        return number(SAVE_MODE, 2);
    }

    public void setSaveMode(int value) {
        set(SAVE_MODE, value);
    }

    // Notifications (row "str0254"): on, or ask.
    public boolean isNotifyOn() {
        return flag(NOTIFICATIONS, false);
    }

    public void setNotifyOn(boolean value) {
        set(NOTIFICATIONS, value);
    }

    // Browser identity (row "str01d6"): automatic or off.
    public boolean isUserAgentDefault() {
        return flag(USER_AGENT_AUTO, true);
    }

    public void setUserAgentDefault(boolean value) {
        set(USER_AGENT_AUTO, value);
    }

    // Do not track (row "a0a").
    public boolean isDoNotTrack() {
        return flag(DO_NOT_TRACK, false);
    }

    public void setDoNotTrack(boolean value) {
        set(DO_NOT_TRACK, value);
    }

    // Pop-ups (row "str0277"): allowed or blocked.
    public boolean isPopupsOn() {
        return flag(POPUPS, false);
    }

    public void setPopupsOn(boolean value) {
        set(POPUPS, value);
    }

    // Blocking sites from opening apps (main-menu item 17): 0 off, 1 on, 2 strict.
    public boolean isBlockerStrict() {
        // Both checks read the same int with default 1, so an unset value is neither strict nor
        // disabled. Any value other than 0 or 2 acts like 1.
        return number(BLOCK_APPS, 1) == 2;
    }

    public boolean isBlockerDisabled() {
        return number(BLOCK_APPS, 1) == 0;
    }

    /**
     * The mode is stored unchecked; only 0 and 2 get a meaning from the two tests above.
     */
    public void setBlockerMode(int mode) {
        set(BLOCK_APPS, mode);
    }

    // Media opened with another app (main-menu item 27).
    public boolean isOpenWithAppEnabled() {
        return flag(OPEN_WITH_APP, false);
    }

    public void setOpenWithAppEnabled(boolean on) {
        set(OPEN_WITH_APP, on);
    }

    // Element blocking (main-menu item 23), used while ad blocking is on.
    public boolean isElementBlockingOn() {
        // This copy only reads the switch: no setter records a change for it, so writeTo never
        // stores it.
        return flag(ELEMENT_BLOCKING, true);
    }

    // Filter lists updated automatically (ad-block row 5), written through FilterSettings.
    public boolean isAutoUpdate() {
        // The default false matches the default AppSettingsHolder.getFilterSettings uses for the
        // same key, so both read alike when nothing is stored.
        return flag(FILTER_AUTO_UPDATE, false);
    }
}
