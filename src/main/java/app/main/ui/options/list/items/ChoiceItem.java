package app.main.ui.options.list.items;

/** An on/off row; a click turns it over, and getValue is then the new state. */
public class ChoiceItem extends OptionItem {

    /**
     * Starts as two nulls until Builder.setTitles fills it. Index 0 is the "on" text and index 1
     * the "off" text.
     */
    String[] titles = new String[2];
    String[] summaries = new String[2];
    boolean checked;

    ChoiceItem(int id) {
        super(id);
    }

    public boolean getValue() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getTitle() {
        // For example, with titles {"Shown", "Hidden"} an unchecked row shows "Hidden".
        return titles[checked ? 0 : 1];
    }

    @Override
    public String getSummary() {
        return summaries[checked ? 0 : 1];
    }
}
