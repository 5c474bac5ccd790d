package app.core.data.settings;

/**
 * Whether the home page shows the layout's entry (allowed only with layout styles 1 and 2).
 * The holder keeps one entry object and refreshes it from the preferences on each
 * getCurrentEntry(); saveEntry writes it.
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
