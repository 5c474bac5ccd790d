/*
 * The read side of one site's settings, kept in package-private fields that DomainSettings fills
 * and edits. Three-state options sit in a Boolean array indexed by the state constants and
 * four-state options in an int array indexed by the mode constants; each index lines up with the
 * column name at the same position in STATE_COLUMNS or MODE_COLUMNS, which keeps the table schema,
 * fromCursor and toValues in step. The on-style getters fall back to a caller-given global default
 * when the site leaves a value unset.
 */
package app.browser.data.site;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.Objects;

/**
 * One site's own settings, read-only. Every value can be left to the global setting: the
 * three-state values (JavaScript, images, ...) are then unset, the four-state ones (zoom, auto
 * save, cache, save mode, user agent) are 0 (1 on, 2 off, 3 automatic), the text size is 0 and
 * the profile id -1000 (-999 is the custom user agent text). The site rules screen's rule for a
 * site (allowed or blocked) is its JavaScript value.
 */
public class DomainSettingsSnapshot {

    /**
     * Indexes into states; each must be below STATE_COLUMNS.length and match the column at the
     * same position.
     */
    static final int JAVASCRIPT = 0;
    static final int IMAGES = 1;
    static final int AD_BLOCK = 2;
    static final int COOKIES = 3;
    static final int POPUPS = 4;
    static final int LOCATION = 5;
    static final int NOTIFY = 6;
    /**
     * Indexes into modes, a separate array, which is why these numbers start again at 0.
     */
    static final int ZOOM = 0;
    static final int AUTO_SAVE = 1;
    static final int CACHE = 2;
    static final int SAVE_MODE = 3;
    static final int USER_AGENT = 4;

    /** Table columns of the three-state values, then of the four-state ones. */
    public static final String[] STATE_COLUMNS = {
            "javascript", "images", "vibration", "cookies", "popups", "location", "notify"};
    public static final String[] MODE_COLUMNS = {
            "zoom", "auto_save", "cache", "save_mode", "user_agent"};

    /**
     * Whether the site's own settings are switched on; false for a new object.
     */
    boolean enabled;
    int textSize;
    /**
     * A new object starts with -1000, so it follows the global user agent.
     */
    int profileId = -1000;
    String customProfile;
    /**
     * Both arrays are sized from the column lists; a new Boolean array starts all null and an int
     * array all 0, which are the values that follow the global settings.
     */
    final Boolean[] states = new Boolean[STATE_COLUMNS.length];
    final int[] modes = new int[MODE_COLUMNS.length];

    /**
     * Example: states[IMAGES] null with def true gives true, while states[IMAGES] false gives
     * false whatever def is.
     */
    boolean on(int state, boolean def) {
        return states[state] != null ? states[state] : def;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The site's text size, or base when it has none. */
    public int resolveTextSize(int base) {
        // 0 stands for no size of its own, so a site can never set 0 as its size.
        return textSize != 0 ? textSize : base;
    }

    public int getProfileId() {
        return profileId;
    }

    /** The custom user agent text, or def when there is none. */
    public String profileName(String def) {
        return customProfile != null ? customProfile : def;
    }

    public boolean hasJavaScript() {
        return states[JAVASCRIPT] != null;
    }

    public boolean javaScriptOn(boolean def) {
        return on(JAVASCRIPT, def);
    }

    public boolean hasImages() {
        return states[IMAGES] != null;
    }

    public boolean imagesOn(boolean def) {
        return on(IMAGES, def);
    }

    public boolean hasAdBlock() {
        return states[AD_BLOCK] != null;
    }

    public boolean adBlockOn(boolean def) {
        return on(AD_BLOCK, def);
    }

    public boolean hasCookies() {
        return states[COOKIES] != null;
    }

    public boolean cookiesOn(boolean def) {
        return on(COOKIES, def);
    }

    public boolean hasPopups() {
        return states[POPUPS] != null;
    }

    public boolean popupsOn(boolean def) {
        return on(POPUPS, def);
    }

    public boolean hasLocation() {
        return states[LOCATION] != null;
    }

    public boolean locationOn(boolean def) {
        return on(LOCATION, def);
    }

    public boolean hasNotify() {
        return states[NOTIFY] != null;
    }

    public boolean notifyOn(boolean def) {
        return on(NOTIFY, def);
    }

    public int getZoom() {
        return modes[ZOOM];
    }

    public int getAutoSave() {
        return modes[AUTO_SAVE];
    }

    public int getCache() {
        return modes[CACHE];
    }

    public int getSaveMode() {
        return modes[SAVE_MODE];
    }

    public int getUserAgent() {
        return modes[USER_AGENT];
    }

    /** The values as one table row (without the domain). */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("text_size", textSize);
        values.put("profile_id", profileId);
        values.put("custom_profile", customProfile);
        for (int i = 0; i < states.length; i++) {
            // A null state is written as SQL NULL, which fromCursor reads back as unset, while
            // true and false are stored as 1 and 0.
            values.put(STATE_COLUMNS[i], states[i]);
        }
        for (int i = 0; i < modes.length; i++) {
            values.put(MODE_COLUMNS[i], modes[i]);
        }
        return values;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof lets a DomainSettings equal a snapshot holding the same values, since the
        // subclass adds no fields.
        if (!(other instanceof DomainSettingsSnapshot)) {
            return false;
        }
        DomainSettingsSnapshot that = (DomainSettingsSnapshot) other;
        return enabled == that.enabled && textSize == that.textSize
                && profileId == that.profileId && Objects.equals(customProfile, that.customProfile)
                && Arrays.equals(states, that.states) && Arrays.equals(modes, that.modes);
    }

    @Override
    public int hashCode() {
        // Hashes the array contents, matching the Arrays.equals in equals, so equal settings give
        // equal hashes.
        return Objects.hash(enabled, textSize, profileId, customProfile,
                Arrays.hashCode(states), Arrays.hashCode(modes));
    }
}
