/*
 * Immutable snapshot of three appearance values, compared by value. equals and hashCode use all
 * three fields, so two headers built from the same settings are equal and hash alike.
 */
package app.core.ui.appearance;

import java.util.Objects;

/**
 * Header row previewing the current appearance settings: the theme, whether the entry is active,
 * and the size.
 */
public class HeaderItem {

    private final int theme;
    private final boolean active;
    private final int size;

    public HeaderItem(int theme, boolean active, int size) {
        this.theme = theme;
        this.active = active;
        this.size = size;
    }

    public int getTheme() {
        return theme;
    }

    public boolean isActive() {
        return active;
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(other instanceof HeaderItem)) {
            return false;
        }
        HeaderItem item = (HeaderItem) other;
        return theme == item.theme && active == item.active && size == item.size;
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares, keeping equal items' hashes equal.
        return Objects.hash(theme, active, size);
    }
}
