/*
 * Settings switch row. The id, title and summary are fixed, while checked is mutable; the click
 * handler sets it, and SwitchBinder shows it when the row is bound again.
 */
package lib.ui.kit.item;

import java.util.Objects;

/**
 * On/off settings row. A click does not flip it: the click handler decides the new state and
 * refreshes the row.
 */
public class SwitchItem {

    private final int id;
    private final String title;
    private final String summary;
    private boolean checked;

    /**
     * No summary, so SwitchBinder hides the summary line for this row.
     */
    public SwitchItem(int id, String title, boolean checked) {
        this(id, title, null, checked);
    }

    public SwitchItem(int id, String title, String summary, boolean checked) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    /** The id, read as the row type when a click handler switches on it. */
    public int getType() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SwitchItem)) {
            return false;
        }
        SwitchItem item = (SwitchItem) other;
        // Checked is part of equality, so the same row before and after setChecked compares
        // unequal and a list diff sees the change. Because checked also feeds hashCode, flipping
        // it changes the hash of an item kept in a hash set or used as a map key.
        return id == item.id && checked == item.checked && Objects.equals(title, item.title)
                && Objects.equals(summary, item.summary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, summary, checked);
    }
}
