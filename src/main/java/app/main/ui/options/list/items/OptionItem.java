package app.main.ui.options.list.items;

import android.graphics.drawable.Drawable;

/**
 * A row of an options page: a toggle (ChoiceItem), an action (TextItem) or a slider (ValueItem),
 * made through the builder of create...(id). The page tells its rows apart by that id.
 */
public class OptionItem {

    /**
     * The id is fixed when the row is made and is the only thing that identifies a row. getType
     * returns it, even though the name suggests a kind of row.
     */
    private final int id;
    Drawable icon;
    String title;
    String summary;

    /**
     * Rows are made only by the factory methods and the subclasses in this package.
     */
    OptionItem(int id) {
        this.id = id;
    }

    public static Builder createToggle(int id) {
        return new Builder(new ChoiceItem(id));
    }

    public static Builder createAction(int id) {
        return new Builder(new TextItem(id));
    }

    public static Builder createSlider(int id) {
        return new Builder(new ValueItem(id));
    }

    /** The id given to create...(id). */
    public int getType() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    /** Sets up the row; each setter applies to the kind of row it names. */
    public static class Builder {

        /**
         * The row being set up; each setter writes into it directly.
         */
        private final OptionItem item;

        Builder(OptionItem item) {
            this.item = item;
        }

        public Builder setIcon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            item.title = title;
            return this;
        }

        public Builder setSummary(String summary) {
            item.summary = summary;
            return this;
        }

        /** The toggle's title when it is on and when it is off. */
        public Builder setTitles(String on, String off) {
            ((ChoiceItem) item).titles = new String[]{on, off};
            return this;
        }

        public Builder setSummaries(String on, String off) {
            ((ChoiceItem) item).summaries = new String[]{on, off};
            return this;
        }

        public Builder setChecked(boolean checked) {
            ((ChoiceItem) item).checked = checked;
            return this;
        }

        /**
         * Writes the same field as setTitle and is there for action and slider rows.
         */
        public Builder setLabel(String label) {
            item.title = label;
            return this;
        }

        /**
         * Works only on slider rows. The slider then runs from min to max inclusive; the defaults
         * are 0 and 100.
         */
        public Builder setRange(int min, int max) {
            ((ValueItem) item).min = min;
            ((ValueItem) item).max = max;
            return this;
        }

        /**
         * Writes the field directly. Unlike ValueItem.setValue, it does not clamp the value to the
         * range.
         */
        public Builder setValue(int value) {
            ((ValueItem) item).value = value;
            return this;
        }

        /** The printf format of the slider's value, e.g. "%d%%". */
        public Builder setFormat(String format) {
            ((ValueItem) item).format = format;
            return this;
        }

        /** A word shown in place of the number at one value (that value is the default). */
        public Builder setAltLabel(int value, String label) {
            ((ValueItem) item).altValue = value;
            ((ValueItem) item).altLabel = label;
            return this;
        }

        public OptionItem build() {
            return item;
        }
    }
}
