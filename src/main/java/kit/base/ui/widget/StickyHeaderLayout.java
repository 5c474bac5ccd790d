/*
 * Stacks the header above the content and hides the header by scrolling this whole layout. The
 * scroll goes up to the header's height and never further, and not at all while the header is
 * sticky. When sticky, the content is measured to fit below the header. When not sticky, the
 * content gets the full height and overflows by the header's height, which the scroll then brings
 * into view. Nested scrolling from the content drives the scroll: scrolling down is first spent
 * hiding the header, and overscroll at the top shows it again.
 */
package kit.base.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.ViewCompat;

/**
 * A header (such as a search field) above a scrolling content view. Unless the header is
 * sticky, it scrolls away as the content scrolls down and comes back when the content is pulled
 * down at its top. How far the header is hidden is this layout's scrollY, which a page can save
 * and restore.
 */
public class StickyHeaderLayout extends ViewGroup implements NestedScrollingParent2 {

    private View contentView;
    private View headerView;
    /**
     * Starts sticky, so the header stays put until this is turned off.
     */
    private boolean stickyHeaderEnabled = true;

    public StickyHeaderLayout(Context context) {
        super(context);
    }

    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view);
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        addView(view);
    }

    /** A sticky header stays in place; otherwise it scrolls with the content. */
    public void setStickyHeaderEnabled(boolean enabled) {
        stickyHeaderEnabled = enabled;
        // Re-clamps the current scroll, which drops to 0 when sticky. The relayout then resizes
        // the content for the new mode.
        scrollTo(0, getScrollY());
        requestLayout();
    }

    private int headerHeight() {
        if (headerView == null || headerView.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) headerView.getLayoutParams();
        // Includes the margins and reads the measured height, so the value is only meaningful
        // after measure. A missing or GONE header counts as 0.
        return headerView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int maxScroll() {
        return stickyHeaderEnabled ? 0 : headerHeight();
    }

    /**
     * x is always forced to 0; the layout only scrolls vertically.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Before the first layout the header has no height yet; onLayout applies the limit then.
        super.scrollTo(0, isLaidOut() ? limit(y) : y);
    }

    private int limit(int y) {
        // Clamps into 0..maxScroll. For example, with a 100 px header that is not sticky, 150
        // becomes 100 and -20 becomes 0.
        return Math.max(0, Math.min(y, maxScroll()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (headerView != null) {
            // The header may be at most as tall as the layout.
            measureChildWithMargins(headerView, widthMeasureSpec, 0,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0);
        }
        if (contentView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
            // Example: height 1000, header 100, no margins. Sticky gives the content 900;
            // otherwise the content gets 1000, is laid from 100, and is brought into view by
            // scrolling 100.
            int contentHeight = Math.max(0, height - lp.topMargin - lp.bottomMargin
                - (stickyHeaderEnabled ? headerHeight() : 0));
            contentView.measure(
                getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        if (headerView != null && headerView.getVisibility() != GONE) {
            top = place(headerView, top);
        }
        if (contentView != null) {
            place(contentView, top);
        }
        // Clamps again because the header height may have changed. super.scrollTo is used because
        // isLaidOut is still false during the first layout, and the override would skip the limit.
        super.scrollTo(0, limit(getScrollY()));
    }

    /** Lays the child out below top; returns the bottom of its margin box. */
    private int place(View child, int top) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // In RTL the right margin becomes the offset from the left edge; children are never
        // shifted to the right side.
        int left = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? lp.rightMargin : lp.leftMargin;
        int childTop = top + lp.topMargin;
        child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        return childTop + child.getMeasuredHeight() + lp.bottomMargin;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams
            ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // The casts in measure and layout need MarginLayoutParams. Other params are converted by
        // generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    // Nested scrolling: the content hides the header before it scrolls, and shows it again once
    // it is back at its top.

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        // Refused while the header is sticky, so the content then scrolls on its own.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0 && !stickyHeaderEnabled;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // Content scrolling down first hides the header. With scrollY 30 and max 100, a dy of 50
        // is all consumed and the scroll reaches 80. A following dy of 40 consumes only 20, and
        // the content scrolls the other 20.
        if (dy > 0 && getScrollY() < maxScroll()) {
            int used = Math.min(dy, maxScroll() - getScrollY());
            scrollBy(0, used);
            consumed[1] = used;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed, int type) {
        // Only upward scroll the content couldn't use, which happens at its top, shows the header,
        // and never past 0. With scrollY 80, a dyUnconsumed of -100 scrolls by -80.
        if (dyUnconsumed < 0 && getScrollY() > 0) {
            scrollBy(0, Math.max(dyUnconsumed, -getScrollY()));
        }
    }
}
