/*
 * Holds a menu id with its icon and title plus an added flag; added is the only field with a
 * setter, and id cannot change after construction.
 */
package app.browser.menu;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class MenuItemWrapper {

    public final int id;
    public Drawable icon;
    public String title;
    public boolean added;

    public MenuItemWrapper(int id, Drawable icon, String title, boolean added) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.added = added;
    }


    public Drawable getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    @NonNull
    @Override
    public String toString() {
        // The label reads BrowserMenuWrapper and leaves out the icon.
        return "BrowserMenuWrapper{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", isAdded=" + added +
                '}';
    }
}
