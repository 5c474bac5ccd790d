/*
 * Wraps one list row and caches its child views by id, so repeated binds of a recycled row skip
 * the view-tree search. Every setter goes through findView and casts the found child to the widget
 * type it needs, so an id pointing at the wrong widget type fails with a ClassCastException.
 */
package lib.ui.kit.holder;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder of every list row, with helpers that find a child view by id and set its text,
 * visibility, alpha, image or checked state.
 */
public class ItemHolder extends RecyclerView.ViewHolder {

    /** The row view, the same as {@link #itemView}. */
    public final View view;

    /**
     * Cache from view id to the found child, kept for the holder's life; it stays valid only while
     * the row's children are not replaced.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public ItemHolder(View view) {
        super(view);
        this.view = view;
    }

    public Context getContext() {
        return view.getContext();
    }

    /** The child view with this id (or the row itself), looked up once. */
    public View findView(int id) {
        View child = views.get(id);
        // A miss is stored as null, but SparseArray.get returns null for it too, so an id absent
        // from the row is searched again on every call.
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return child;
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    public void setVisible(int id, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden child takes no space in the row.
        findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAlpha(int id, float alpha) {
        findView(id).setAlpha(alpha);
    }

    public void setCheckedState(int id, boolean checked) {
        ((CompoundButton) findView(id)).setChecked(checked);
    }

    public void setImage(int id, int drawableRes) {
        ((ImageView) findView(id)).setImageResource(drawableRes);
    }
}
