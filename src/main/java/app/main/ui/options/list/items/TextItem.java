package app.main.ui.options.list.items;

/** A row that runs an action when clicked; its summary tells the current value. */
public class TextItem extends OptionItem {

    TextItem(int id) {
        super(id);
    }

    /**
     * Sets the summary that the binder shows; an empty or null text hides it.
     */
    public void setText(String text) {
        summary = text;
    }
}
