/*
 * Pages a horizontal RecyclerView by whole pages. Page size and width are derived from the first
 * child's width and the grid's span count. A fling moves pagesPerFling pages from the current one,
 * and settling snaps to the first cell of the nearest page. The scroll listener added in
 * attachToRecyclerView reports the settled position when scrolling stops, while
 * findTargetSnapPosition reports a fling's target. attachToRecyclerView must run before the snap
 * methods, since they read the stored list's scroll offset.
 */
package app.browser.menu;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a horizontal grid to whole pages, a page being as wide as its columns (which may leave a
 * few pixels of the list over), and reports the first position of the page it goes to (when a
 * fling picks it) and settles on.
 */
public class GridPagerSnapHelper extends SnapHelper {

    public interface SnapListener {
        void onPositionChanged(int position);

        void onPositionSettled(int position);
    }

    private final int pagesPerFling;
    /**
     * Kept from attachToRecyclerView for its horizontal scroll offset; it is set to null when the
     * helper is detached.
     */
    private RecyclerView recyclerView;
    private SnapListener snapListener;

    public GridPagerSnapHelper(int pagesPerFling) {
        this.pagesPerFling = pagesPerFling;
    }

    public void setSnapListener(SnapListener listener) {
        snapListener = listener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView view) {
        super.attachToRecyclerView(view);
        recyclerView = view;
        if (view == null) {
            return;
        }
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView list, int newState) {
                // The snap view is looked up only when scrolling goes idle and a listener is set;
                // it is null when that page's first cell is not laid out, and then nothing is
                // reported.
                View page = newState == RecyclerView.SCROLL_STATE_IDLE && snapListener != null
                        ? findSnapView(list.getLayoutManager()) : null;
                if (page != null) {
                    snapListener.onPositionSettled(list.getLayoutManager().getPosition(page));
                }
            }
        });
    }

    /** Columns on one page: as many as fit the list's width. */
    private int columns(RecyclerView.LayoutManager manager) {
        View child = manager.getChildAt(0);
        if (child == null || child.getWidth() == 0) {
            return 1;
        }
        // Rounds the list width over one cell's width: a 1080 px list with 250 px cells gives
        // 4.32, so 4 columns, and never fewer than 1.
        return Math.max(1, Math.round(manager.getWidth() / (float) child.getWidth()));
    }

    /** Items on one page: its columns times the rows. */
    private int pageSize(RecyclerView.LayoutManager manager) {
        // The grid scrolls horizontally, so its spans are rows here: 4 columns of 3 rows make 12
        // items a page.
        return columns(manager) * (manager instanceof GridLayoutManager
                ? ((GridLayoutManager) manager).getSpanCount() : 1);
    }

    /** A page's width in pixels: its columns' width. */
    private int pageWidth(RecyclerView.LayoutManager manager) {
        return Math.max(1, columns(manager) * manager.getDecoratedMeasuredWidth(manager.getChildAt(0)));
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager manager, View target) {
        // Scrolls so the target's decorated left edge meets the start padding, with no vertical
        // move.
        return new int[]{manager.getDecoratedLeft(target) - manager.getPaddingLeft(), 0};
    }

    /** The first cell of the page that shows most. */
    @Override
    public View findSnapView(RecyclerView.LayoutManager manager) {
        if (manager == null || manager.getWidth() == 0 || manager.getChildCount() == 0) {
            return null;
        }
        // Rounding picks the page that is more than half shown: with a page width of 1000, an
        // offset of 1400 gives page 1 and an offset of 1600 gives page 2.
        int page = Math.round(recyclerView.computeHorizontalScrollOffset() / (float) pageWidth(manager));
        return manager.findViewByPosition(page * pageSize(manager));
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager manager, int velocityX, int velocityY) {
        int count = manager.getItemCount();
        if (count == 0 || manager.getWidth() == 0 || manager.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int size = pageSize(manager);
        // The page whose start is at or left of the list's left edge.
        int page = recyclerView.computeHorizontalScrollOffset() / pageWidth(manager);
        // With a 1500 offset and a page width of 1000 the floor page is 1; with pagesPerFling of
        // 1, a forward fling targets page 2 and a backward one targets page 1, the page partly off
        // the left edge.
        page = velocityX > 0 ? page + pagesPerFling : page + 1 - pagesPerFling;
        // Clamps to the last page that has items: 10 items at 4 a page give (10 - 1) / 4 = 2.
        page = Math.max(0, Math.min(page, (count - 1) / size));
        int position = page * size;
        if (snapListener != null) {
            snapListener.onPositionChanged(position);
        }
        return position;
    }
}
