package app.checkable;

import lib.core.data.model.entity.Entity;

/**
 * The checked flag here enables the row; the entity's isChecked drives the checkbox.
 */
public class CheckableItem {

    public final Entity item;

    public final boolean checked;

    public CheckableItem(Entity item, boolean checked) {
        this.item = item;
        this.checked = checked;
    }

    public Entity getItem() {
        return item;
    }

    public boolean getChecked() {
        return this.checked;
    }
}
