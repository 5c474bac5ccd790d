/*
 * Immutable value for an action row. Equality and hash use only the id and the title, so two
 * separately built lists with the same rows compare equal even though their icons are different
 * objects.
 */
package lib.ui.kit.item;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * Row with an icon and a title that starts an action, such as adding an entry.
 */
public class ActionItem {

    private final int id;
    private final String title;
    private final Drawable icon;

    public ActionItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    /** Rows with the same id and title are equal; the icon is made anew with each list. */
    @Override
    public boolean equals(Object other) {
        // instanceof also lets an ActionItem subclass compare equal to a plain ActionItem with the
        // same id and title.
        if (!(other instanceof ActionItem)) {
            return false;
        }
        ActionItem item = (ActionItem) other;
        return id == item.id && Objects.equals(title, item.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title);
    }
}
