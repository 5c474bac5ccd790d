/*
 * Holds one menu entry whose id and icon are fixed while title, description and the enabled and
 * checked flags can change as the menu is shown; MenuAdapter reads them on each bind.
 */
package app.core.browser.items;

import android.graphics.drawable.Drawable;

/** An entry of the main menu: id, icon, title and its live state. */
public class MenuItem {

    /**
     * 0 is reserved for padding cells made by empty; a real entry with id 0 would lose its clicks
     * in the grid.
     */
    private final int id;
    private final Drawable icon;
    private String title;
    /**
     * The constructor leaves it null, so getDescription falls back to the title until it is set.
     */
    private String description;
    private boolean enabled;
    private boolean checked;

    public MenuItem(int id, Drawable icon, String title, boolean enabled, boolean checked) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
        this.checked = checked;
    }

    /** A blank cell that pads the last page of the grid; its id is 0. */
    public static MenuItem empty() {
        return new MenuItem(0, null, null, false, false);
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The spoken description; the title when none was set. */
    public String getDescription() {
        return description != null ? description : title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
