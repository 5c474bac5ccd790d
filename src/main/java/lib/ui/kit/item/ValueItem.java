/*
 * Value for a settings row. The id, title and disabled flag are fixed, while summary is protected
 * and non-final so that subclasses can change it.
 */
package lib.ui.kit.item;

import java.util.Objects;

/**
 * Settings row with an id, a title and an optional summary; a disabled row is shown dimmed and
 * ignores clicks.
 */
public class ValueItem {

    private final int id;
    private final String title;
    protected String summary;
    private final boolean disabled;

    /**
     * Chains to the four-argument constructor with no summary and the row enabled.
     */
    public ValueItem(int id, String title) {
        this(id, title, null);
    }

    public ValueItem(int id, String title, String summary) {
        this(id, title, summary, false);
    }

    public ValueItem(int id, String title, String summary, boolean disabled) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.disabled = disabled;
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

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass, unlike instanceof, never makes a subclass instance equal to a plain
        // ValueItem with the same fields, which keeps equals symmetric.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ValueItem item = (ValueItem) other;
        return id == item.id && disabled == item.disabled && Objects.equals(title, item.title)
                && Objects.equals(summary, item.summary);
    }

    @Override
    public int hashCode() {
        // The hash includes summary, so a subclass that changes summary also changes the hash.
        return Objects.hash(id, title, summary, disabled);
    }
}
