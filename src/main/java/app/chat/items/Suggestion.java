/*
 * Pairs a template with a selected flag to make one item of the strip, with value equality so a
 * list diff can compare items.
 */
package app.chat.items;

import java.util.Objects;

import app.core.data.item.PromptItem;

/** A prompt template offered in the suggestion strip, and whether it is the one chosen. */
public class Suggestion {

    private final PromptItem option;
    private final boolean selected;

    public Suggestion(PromptItem option, boolean selected) {
        this.option = option;
        this.selected = selected;
    }

    public PromptItem getOption() {
        return option;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object other) {
        // Two suggestions are equal when the flag, the template id and the title all match, so a
        // change shows when a template is chosen or renamed; other template fields are ignored.
        return other instanceof Suggestion && selected == ((Suggestion) other).selected
                && Objects.equals(option.getId(), ((Suggestion) other).option.getId())
                && Objects.equals(option.getTitle(), ((Suggestion) other).option.getTitle());
    }

    @Override
    public int hashCode() {
        // Hashes only the id and the flag; equal suggestions also share a title, so the hash still
        // agrees with equals.
        return Objects.hash(option.getId(), selected);
    }
}
