/*
 * A RecyclerView created from code only, showing over-scroll effects only when its content can
 * actually scroll.
 */
package app.ui.tabs;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The scrolling list of the app's pages, made in code. It shows the over-scroll glow only when
 * its content is longer than the list.
 */
public class ScrollRecyclerView extends RecyclerView {

    public ScrollRecyclerView(Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    }
}
