/*
 * Pairs a placeholder's literal text with its human-readable meaning, for display in a list.
 */
package app.core.prompt.model;

/** A template placeholder, such as {{time}}, with a line saying what it stands for. */
public class VariableItem {

    private final String value;
    private final String description;

    public VariableItem(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
