/*
 * A mutable holder for a single flag which, unlike the value classes around it, can change after
 * construction through setEnabled.
 */
package app.browser.data.settings;

/** A copy of the switch that shows the hidden settings row; saved with setHiddenOptions. */
public class HiddenOptions {

    private boolean enabled;

    public HiddenOptions(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
