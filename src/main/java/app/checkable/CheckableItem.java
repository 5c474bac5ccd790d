package app.checkable;

import lib.core.data.model.entity.Entity;

/**
 * The flag here enables the row; the entity's isChecked drives the checkbox.
 */
public class CheckableItem {

    public final Entity item;

    public final boolean enabled;

    public CheckableItem(Entity item, boolean enabled) {
        this.item = item;
        this.enabled = enabled;
    }

    public Entity getItem() {
        return item;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
