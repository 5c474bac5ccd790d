/*
 * Extends the plain row binder with selection: it sets the check box from SelectionState, then
 * lets FileItemBinder fill the text.
 */
package app.files.browse.list;

import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.selection.SelectionState;

import app.files.data.model.FileItem;

/** A saved password's row in the list: the user name, and a check box in selection mode. */
public class FileAdapterDelegate extends FileItemBinder {

    private SelectionState selection;

    public void setSelectionState(SelectionState selection) {
        this.selection = selection;
    }

    @Override
    public void bind(ItemHolder holder, FileItem item) {
        // With no SelectionState set, rows behave as outside selection mode, with the box hidden
        // and unchecked.
        boolean selecting = selection != null && selection.isActive();
        holder.setVisible(ListItemView.CHECK_ID, selecting);
        holder.setCheckedState(ListItemView.CHECK_ID,
                selecting && selection.isSelected(holder.getBindingAdapterPosition()));
        // A non-clickable box does not take the tap, so it goes to the row rather than toggling
        // the box on its own.
        holder.findView(ListItemView.CHECK_ID).setClickable(false);
        super.bind(holder, item);
    }
}
