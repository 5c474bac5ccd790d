/*
 * Holds one boolean and nothing else; changing it has no effect on the stored switch until the
 * object is saved.
 */
package app.core.data.settings;

/**
 * The "update filter lists automatically" switch of the ad-block screen, as a copy that
 * AppSettingsHolder.saveFilterSettings writes back. AppSettings.isAutoUpdate reads the same value.
 */
public class FilterSettings {

    private boolean value;

    FilterSettings(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
