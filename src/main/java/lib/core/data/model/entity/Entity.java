/*
 * Read-only contract for a stored entry shown as a row; it has no setters.
 */
package lib.core.data.model.entity;

/**
 * A stored entry shown as a checkable row: its id, title, summary, checked and disabled state.
 */
public interface Entity {

    long getId();

    String getTitle();

    String getSummary();

    boolean isChecked();

    boolean isDisabled();
}
