/*
 * Adds a fixed gap before every item but the first, on the left in horizontal lists and on top
 * otherwise, so the gaps lie only between items.
 */
package app.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap between the items of a list: beside each other for orientation 0 (horizontal),
 * one above the other for 1.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int space;

    public SpacingDecoration(int orientation, int space) {
        this.orientation = orientation;
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Position 0 gets no offset, and neither does a view whose position is NO_POSITION (-1),
        // as while it is being removed.
        if (parent.getChildAdapterPosition(view) <= 0) {
            return;
        }
        // Any orientation value other than HORIZONTAL (0) spaces the items vertically.
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = space;
        } else {
            outRect.top = space;
        }
    }
}
