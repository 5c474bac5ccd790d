/*
 * Holds one slider's configuration. Every field except value is fixed at construction, and
 * setValue alone changes it. The constructor and setValue store numbers as given: nothing clamps
 * value into min..max or rounds it to a multiple of step, so whoever builds or updates an item
 * must keep it in range.
 */
package app.core.domain.slider;

/**
 * Settings row with a slider: a title, the value shown through a format (e.g. "%d%%"), a sample
 * text drawn at the value's scale, and the range, step and default of the value.
 */
public class SliderItem {

    private final int id;
    private final String title;
    private final String valueFormat;
    private final String previewText;
    /**
     * The only mutable field; the preview scale and the formatted label both read it through
     * getValue.
     */
    private int value;
    private final int min;
    private final int max;
    private final int step;
    private final int defaultValue;

    public SliderItem(int id, String title, String valueFormat, String previewText, int value,
            int min, int max, int step, int defaultValue) {
        this.id = id;
        this.title = title;
        this.valueFormat = valueFormat;
        this.previewText = previewText;
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
        this.defaultValue = defaultValue;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValueFormat() {
        return valueFormat;
    }

    public String getPreviewText() {
        return previewText;
    }

    public int getValue() {
        return value;
    }

    /**
     * Replaces the value directly; resetting means passing getDefaultValue back in.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getStep() {
        return step;
    }

    public int getDefaultValue() {
        return defaultValue;
    }
}
