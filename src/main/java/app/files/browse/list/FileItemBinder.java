/*
 * Binds a FileItem to a list row: the user name goes into the title and the summary line is
 * hidden, then ItemBinder's own binding runs.
 */
package app.files.browse.list;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

import app.files.data.model.FileItem;

/** A saved password's row under its site's header: the user name. */
public class FileItemBinder extends ItemBinder<FileItem> {

    @Override
    public void bind(ItemHolder holder, FileItem item) {
        holder.setText(ListItemView.TITLE_ID, item.getUser());
        holder.setVisible(ListItemView.SUMMARY_ID, false);
        super.bind(holder, item);
    }
}
