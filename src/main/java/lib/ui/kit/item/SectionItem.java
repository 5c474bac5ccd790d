/*
 * Immutable header value; two headers are equal when their titles are equal, null titles included,
 * and hashCode follows the same title.
 */
package lib.ui.kit.item;

import java.util.Objects;

/**
 * Section header row with a title.
 */
public class SectionItem {

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SectionItem && Objects.equals(title, ((SectionItem) other).title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(title);
    }
}
