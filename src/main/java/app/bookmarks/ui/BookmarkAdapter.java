/*
 * Binds BookmarkListItem rows to ListItemView rows that carry an extra drag-handle view. The rows
 * are built once in createViewHolder, and bind sets each part's text and visibility from the item
 * and from three mode fields: viewMode, selectionMode and dragEnabled. Which rows are checked
 * comes from the ItemBinder base class through isSelected. Touching a handle only tells the
 * OnStartDragListener, which is expected to start the drag itself.
 */
package app.bookmarks.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import mark.vib.R;

/**
 * The rows of the bookmark list: a bookmark with its icon, title and (in view mode 0) address, a
 * folder with its title, the parent row as "..". In selection mode rows show a check box, and
 * with dragging on a handle that starts a drag when touched.
 */
public class BookmarkAdapter extends ItemBinder<BookmarkListItem> {

    /** Hears that the handle of a row was touched. */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    /**
     * The handle gets a framework id, so holder lookups by id find it next to the ListItemView's
     * own parts.
     */
    private static final int HANDLE_ID = android.R.id.icon2;

    /**
     * The mode fields are read only in bind. A caller that changes them has to rebind the rows for
     * the change to show.
     */
    private OnStartDragListener startDragListener;
    private int viewMode;
    private boolean dragEnabled;
    private boolean selectionMode;

    public void setOnStartDragListener(OnStartDragListener listener) {
        startDragListener = listener;
    }

    /** 0 shows the addresses, 1 the titles only. */
    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        // Every row has an icon and a summary slot. bind decides per item whether they are
        // visible.
        ListItemView row = new ListItemView(context, ListItemView.SHOW_ICON | ListItemView.SHOW_SUMMARY);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The handle is added to every row, once, and bind then shows or hides it.
        TextView handle = new TextView(context);
        handle.setId(HANDLE_ID);
        handle.setText("\u2261");
        handle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        handle.setGravity(Gravity.CENTER);
        // 48 dp converted to pixels; for example, a density of 2.0 gives Math.round(96.0) = 96 px
        // wide, and the handle is as tall as the row.
        row.addView(handle, new LinearLayout.LayoutParams(
                Math.round(48 * context.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The check box takes no clicks or focus, so taps fall through to the row. Its ticked
        // state is set only by bind.
        CheckBox check = row.findViewById(ListItemView.CHECK_ID);
        check.setClickable(false);
        check.setFocusable(false);
        return new ItemHolder(row);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bind(ItemHolder holder, BookmarkListItem item) {
        // A row is either a bookmark or one of the folder kinds (an ordinary folder or the parent
        // row). Only bookmarks have an address and an icon.
        boolean bookmark = item.getBookmark() != null;
        // The parent row always reads "..", whatever the title of the folder it holds.
        holder.setText(ListItemView.TITLE_ID, item.isFixed() ? ".." : item.getTitle());
        // In view mode 1 the address stays hidden, and folders never show one.
        holder.setVisible(ListItemView.SUMMARY_ID, bookmark && viewMode == 0);
        if (bookmark) {
            holder.setText(ListItemView.SUMMARY_ID, item.getBookmark().getUrl());
        }
        ((ImageView) holder.findView(ListItemView.ICON)).setImageResource(R.drawable.draw0028);
        holder.setVisible(ListItemView.ICON, bookmark);
        // The parent row gets no check box, so in selection mode it can't be ticked from here.
        holder.setVisible(ListItemView.CHECK_ID, selectionMode && !item.isFixed());
        // The checked state is looked up by the holder's current adapter position, not by the
        // item. If rows have moved without a rebind, the two can disagree.
        holder.setCheckedState(ListItemView.CHECK_ID, isSelected(holder.getBindingAdapterPosition()));
        // The handle appears only while both selection mode and dragging are on, and never on the
        // parent row.
        holder.setVisible(HANDLE_ID, selectionMode && dragEnabled && !item.isFixed());
        // The listener is set again on every bind so that it holds this holder. A drag starts at
        // once on ACTION_DOWN, with no long press.
        holder.findView(HANDLE_ID).setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDragListener != null) {
                startDragListener.onStartDrag(holder);
            }
            // Returning false leaves the touch unconsumed, so later events still reach other
            // handlers.
            return false;
        });
        // The base class's bind runs last, after this row's views have been set.
        super.bind(holder, item);
    }
}
