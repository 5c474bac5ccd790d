package app.main.ui.settings;

/**
 * A copy of the effects on the home page's background image, in percent (radius in px), and
 * whether the effects are on.
 */
public class SliderSettings {

    /**
     * 100 leaves brightness unchanged in CSS; 150 becomes brightness(150%).
     */
    private int brightness;
    private int contrast;
    /**
     * A blur radius in px; the default of 0 means no blur.
     */
    private int radius;
    private int saturation;
    /**
     * When false, HomePageBuilder writes no filter at all, whatever the other values are.
     */
    private boolean enabled;

    public SliderSettings(int brightness, int contrast, int radius, int saturation,
                          boolean enabled) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.radius = radius;
        this.saturation = saturation;
        this.enabled = enabled;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
