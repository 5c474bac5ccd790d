/*
 * Holds two booleans as a plain mutable value. They are set through the constructor or the setters
 * and are read back unchanged. Nothing here checks them or stores them.
 */
package app.main.data.prefs;

/**
 * A copy of two appearance switches: the layout's entry on the home page (preload, the same value
 * as SettingsEntry) and darkened web pages in night mode. Saved with setThemeSpec.
 */
public class ThemeSpec {

    private boolean preload;
    private boolean darken;

    public ThemeSpec(boolean preload, boolean darken) {
        this.preload = preload;
        this.darken = darken;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public boolean isDarken() {
        return darken;
    }

    public void setDarken(boolean darken) {
        this.darken = darken;
    }
}
