/*
 * Collects items in order. On show, it adds each one to a platform PopupMenu with its list index
 * as both id and order, so a click maps back to its item by id and calls that item's listener with
 * the anchor.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Builds a small popup menu of text items next to a view. */
public class PopupMenuBuilder {

    /** A menu entry: its title and what tapping it does (given the anchor view). */
    public static class Item {
        final String title;
        final View.OnClickListener listener;

        public Item(String title, View.OnClickListener listener) {
            this.title = title;
            this.listener = listener;
        }
    }

    private final Context context;
    private final List<Item> items = new ArrayList<>();

    private PopupMenuBuilder(Context context) {
        this.context = context;
    }

    public static PopupMenuBuilder with(Context context) {
        return new PopupMenuBuilder(context);
    }

    public PopupMenuBuilder add(Item item) {
        items.add(item);
        return this;
    }

    public PopupMenu show(View anchor) {
        PopupMenu menu = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            // Group 0, with id and order both i, so menu item i is items.get(i).
            menu.getMenu().add(0, i, i, items.get(i).title);
        }
        menu.setOnMenuItemClickListener(menuItem -> {
            // The listener receives the anchor view, not the menu item, and must not be null.
            items.get(menuItem.getItemId()).listener.onClick(anchor);
            return true;
        });
        menu.show();
        return menu;
    }
}
