/*
 * Records one row's place within a sectioned list, a section label plus first and last flags, all
 * fixed in the constructor and only read afterwards.
 */
package app.browser.core.list;

/**
 * Where a row stands in its section: the section's label, and whether the row is the first of
 * its section (it carries the section's header) or the last.
 */
public class SelectionItem {

    private final String label;
    private final boolean first;
    private final boolean last;

    public SelectionItem(String label, boolean first, boolean last) {
        this.label = label;
        this.first = first;
        this.last = last;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasHeader() {
        return first;
    }

    /**
     * Reads the same first flag as hasHeader, so the two can never disagree.
     */
    public boolean isGroupHead() {
        return first;
    }

    public boolean isSectionEnd() {
        return last;
    }
}
