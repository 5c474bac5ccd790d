/*
 * A mutable flag that starts false; the holder's save method stores it, and the layout-style rule
 * is not checked here.
 */
package app.core.data.settings;

/**
 * Whether the home page shows the layout's entry (allowed only with layout styles 1 and 2), as a
 * copy that AppSettingsHolder.getCurrentEntry reads and saveEntry writes back.
 */
public class SettingsEntry {

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
