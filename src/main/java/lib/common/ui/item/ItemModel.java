/*
 * Model for a settings row, built on ValueItem, with a summary that can be changed and an optional
 * check state. The constructor used to build the row decides, once and for good, whether the row
 * is checkable.
 */
package lib.common.ui.item;

import lib.ui.kit.item.ValueItem;

/**
 * Settings row whose summary can change, and which can carry an on/off state: a row made with the
 * {@code checked} argument shows a check box, and ItemAdapter flips it on each click before the
 * click listener runs.
 */
public class ItemModel extends ValueItem {

    /**
     * Set only by the constructor: true only for rows built with the checked argument.
     */
    private final boolean checkable;
    private boolean checked;

    public ItemModel(int id, String title) {
        this(id, title, null);
    }

    public ItemModel(int id, String title, String summary) {
        super(id, title, summary);
        this.checkable = false;
    }

    public ItemModel(int id, String title, String summary, boolean checked) {
        super(id, title, summary);
        this.checkable = true;
        this.checked = checked;
    }

    /**
     * Writes the summary field inherited from ValueItem; the id and title stay as built.
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Stores the value even on a row that is not checkable; isCheckable stays false for such a
     * row.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
