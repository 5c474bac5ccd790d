package app.main.ui.options.list.items;

import java.util.Locale;

/** A slider row over a range; its summary is the value, or a word at the default value. */
public class ValueItem extends OptionItem {

    int min;
    int max = 100;
    /**
     * Neither the builder nor the constructor clamps this value; only setValue does.
     */
    int value;
    String format = "%d";
    int altValue = -1;
    String altLabel;

    ValueItem(int id) {
        super(id);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // For example, with min 0 and max 100, setValue(150) stores 100 and setValue(-5) stores 0.
        this.value = Math.max(min, Math.min(max, value));
    }

    /** The value the word of setAltLabel stands for; -1 when there is none. */
    public int getDefault() {
        return altValue;
    }

    @Override
    public String getSummary() {
        // The format is applied in the device locale. For example, "%d%%" with value 40 gives
        // "40%", and with altValue 40 and altLabel "Default" it gives "Default".
        return altLabel != null && value == altValue
                ? altLabel : String.format(Locale.getDefault(), format, value);
    }
}
