/*
 * The mutable side of per-site settings: fromCursor fills the package-private fields inherited
 * from DomainSettingsSnapshot from one table row, the setters and reset methods change single
 * values, and the inherited toValues turns them back into a row for the repository. Three-state
 * values live in the states array, where null means follow the global setting, and four-state ones
 * in modes, where 0 does.
 */
package app.browser.data.site;

import android.database.Cursor;

import java.util.Arrays;

/**
 * One site's own settings as an editable copy; DomainSettingsRepository.save stores it. The
 * site rules screen's rule for a site is its JavaScript value.
 */
public class DomainSettings extends DomainSettingsSnapshot {

    /** Reads the current row of a cursor over toValues' columns. */
    public static DomainSettings fromCursor(Cursor cursor) {
        // Starts from the defaults but overwrites every field from the row, so only stored values
        // survive.
        DomainSettings settings = new DomainSettings();
        settings.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0;
        settings.textSize = cursor.getInt(cursor.getColumnIndexOrThrow("text_size"));
        settings.profileId = cursor.getInt(cursor.getColumnIndexOrThrow("profile_id"));
        // A NULL column reads as null, so a site with no custom text keeps null.
        settings.customProfile = cursor.getString(cursor.getColumnIndexOrThrow("custom_profile"));
        for (int i = 0; i < STATE_COLUMNS.length; i++) {
            int column = cursor.getColumnIndexOrThrow(STATE_COLUMNS[i]);
            // isNull is checked first because getInt reads NULL as 0, which would turn an unset
            // value into off.
            settings.states[i] = cursor.isNull(column) ? null : cursor.getInt(column) != 0;
        }
        for (int i = 0; i < MODE_COLUMNS.length; i++) {
            // Modes are read with getInt alone, so a NULL mode column reads as 0, the value that
            // follows the global setting.
            settings.modes[i] = cursor.getInt(cursor.getColumnIndexOrThrow(MODE_COLUMNS[i]));
        }
        return settings;
    }

    /** True when the site is switched off and every value follows the global setting. */
    public boolean isInherited() {
        // A site switched on but holding only defaults is not inherited, so its row still matters.
        return !enabled && isDefault();
    }

    /** True when every value follows the global setting, whatever the site's switch. */
    public boolean isDefault() {
        // Example: text size 0, profile id -1000, all states null and all modes 0 gives true;
        // setting only the zoom mode to 1 makes it false. The custom text is not checked here.
        if (textSize != 0 || profileId != -1000) {
            return false;
        }
        for (Boolean state : states) {
            if (state != null) {
                return false;
            }
        }
        for (int mode : modes) {
            if (mode != 0) {
                return false;
            }
        }
        return true;
    }

    /** Gives every value back to the global settings; the site's switch stays as it is. */
    public void clearData() {
        // Resets exactly the values isDefault checks, plus the custom text, so isDefault is true
        // right after this call.
        textSize = 0;
        profileId = -1000;
        customProfile = null;
        Arrays.fill(states, null);
        Arrays.fill(modes, 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** 0 follows the global size. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    /** The custom user agent text, used with profile id -999. */
    public void setCustomProfile(String text) {
        this.customProfile = text;
    }

    public void setJavaScript(boolean on) {
        // The boolean is boxed into states; the matching reset stores null, which is what makes
        // hasJavaScript false again.
        states[JAVASCRIPT] = on;
    }

    public void resetJavaScript() {
        states[JAVASCRIPT] = null;
    }

    public void setImages(boolean on) {
        states[IMAGES] = on;
    }

    public void resetImages() {
        states[IMAGES] = null;
    }

    public void setAdBlock(boolean on) {
        states[AD_BLOCK] = on;
    }

    public void resetAdBlock() {
        states[AD_BLOCK] = null;
    }

    public void setCookies(boolean on) {
        states[COOKIES] = on;
    }

    public void resetCookies() {
        states[COOKIES] = null;
    }

    public void setPopups(boolean on) {
        states[POPUPS] = on;
    }

    public void resetPopups() {
        states[POPUPS] = null;
    }

    public void setLocation(boolean on) {
        states[LOCATION] = on;
    }

    public void resetLocation() {
        states[LOCATION] = null;
    }

    public void setNotify(boolean on) {
        states[NOTIFY] = on;
    }

    public void resetNotify() {
        states[NOTIFY] = null;
    }

    public void setZoom(int mode) {
        // The mode is stored as given, with no check that it lies in 0 to 3.
        modes[ZOOM] = mode;
    }

    public void setAutoSave(int mode) {
        modes[AUTO_SAVE] = mode;
    }

    public void setCache(int mode) {
        modes[CACHE] = mode;
    }

    public void setSaveMode(int mode) {
        modes[SAVE_MODE] = mode;
    }

    public void setUserAgent(int mode) {
        modes[USER_AGENT] = mode;
    }
}
