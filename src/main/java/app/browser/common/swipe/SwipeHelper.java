package app.browser.common.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe selection on a list. Swiping a row sideways by the offset (its sign gives the direction)
 * toggles that row; moving the finger up or down afterwards gives every row between the first
 * one and the finger the same state, and rows left behind get their old state back. A long press
 * can start the same drag through {@link #startSelection}. While the gesture runs the list keeps
 * it, so pagers or swipe-back around the list do not take it over; listeners hear of its start
 * and end.
 */
public class SwipeHelper implements RecyclerView.OnItemTouchListener {

    /** Hears of a swipe selection. */
    public interface Listener {
        /** True when a swipe selection starts, false when it ends. */
        default void onDragStateChanged(boolean dragging) {
        }

        /** After the end: whether rows were selected or deselected. */
        default void onDragFinished(boolean applied) {
        }
    }

    /** Hears of the start and end, with whether the swipe went leftwards. */
    public interface OnSwipeListener {
        void onStart(boolean left);

        void onEnd(boolean left);
    }

    /** Hears while a swipe holds the gesture (locked) and whether it applied a selection. */
    public interface SwipeStateListener {
        void onSwipeLocked(boolean locked);

        void onSwipeEnded(boolean completed);
    }

    private final SwipeCallback callback;
    /**
     * Movement under this many pixels is not yet read as a swipe or a scroll.
     */
    private final int touchSlop;
    /**
     * Set to 0 by default, which turns off sideways swiping; startSelection still works.
     */
    private int offset;
    private Listener listener;
    private OnSwipeListener onSwipeListener;
    private SwipeStateListener stateListener;

    /**
     * Set on each intercepted event; null until the list has been touched once.
     */
    private RecyclerView recycler;
    private float downX;
    private float downY;
    /** The row a sideways swipe may start on, or NO_POSITION. */
    private int candidate = RecyclerView.NO_POSITION;
    private View candidateView;
    /** A row is being swiped sideways and has not reached the offset yet. */
    private boolean swiping;
    /** Rows between the anchor and the finger take the mode. */
    private boolean selecting;
    /**
     * The state the rows in the range are given: true selects, false deselects.
     */
    private boolean mode;
    /**
     * The row the drag started on; the range always runs from here to the finger.
     */
    private int anchor;
    /**
     * Passed to OnSwipeListener. Taken from the finger's direction on a swipe and from the
     * offset's sign on startSelection.
     */
    private boolean left;
    /**
     * Each touched row's state from before the drag, kept so it can be restored when the finger
     * leaves it; emptied when the drag begins and ends.
     */
    private final Map<Integer, Boolean> originals = new HashMap<>();

    public SwipeHelper(Context context, SwipeCallback callback) {
        this.callback = callback;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The sideways distance in pixels that toggles a row; negative means leftwards, 0 none. */
    public void setSwipeOffset(int offset) {
        this.offset = offset;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    public void setStateListener(SwipeStateListener listener) {
        stateListener = listener;
    }

    /** Starts a drag from the row: it and the rows the finger then reaches get {@code select}. */
    public void startSelection(boolean select, int position) {
        // Ends a running gesture first, so listeners hear its end before the new start.
        if (swiping || selecting) {
            finish();
        }
        candidate = RecyclerView.NO_POSITION;
        left = offset < 0;
        // Does nothing until the list has been touched, since recycler is still null then.
        disallowParentIntercept();
        notifyStart();
        begin(select, position);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        recycler = rv;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new finger-down while a gesture still runs means its end was missed, so it is
                // ended here.
                if (swiping || selecting) {
                    finish();
                }
                downX = e.getX();
                downY = e.getY();
                candidateView = rv.findChildViewUnder(downX, downY);
                int position = candidateView == null
                    ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(candidateView);
                // A swipe can only start on a row that exists, may be selected and has a non-zero
                // offset.
                candidate = offset != 0 && position != RecyclerView.NO_POSITION
                    && callback.canSelect(position) ? position : RecyclerView.NO_POSITION;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (swiping || selecting) {
                    onMove(rv, e);
                    // Returning true takes the gesture, so the rest of the events go to
                    // onTouchEvent.
                    return true;
                }
                if (candidate == RecyclerView.NO_POSITION) {
                    return false;
                }
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                // Vertical movement wins ties and hands the gesture to scrolling. With a slop of
                // 8, dx 5 and dy 20 drop the candidate.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    candidate = RecyclerView.NO_POSITION;
                } else if (Math.abs(dx) > touchSlop && (dx < 0) == (offset < 0)) {
                    swiping = true;
                    left = dx < 0;
                    disallowParentIntercept();
                    notifyStart();
                    onMove(rv, e);
                    return true;
                }
                return false;
            default:
                if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    candidate = RecyclerView.NO_POSITION;
                    if (swiping || selecting) {
                        finish();
                    }
                }
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                onMove(rv, e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void onMove(RecyclerView rv, MotionEvent e) {
        if (swiping) {
            float dx = e.getX() - downX;
            // With offset -120, dx -60 moves the row 60 pixels left and dx +30 leaves it at 0.
            // Once |dx| reaches 120, the row springs back and the drag begins.
            if (Math.abs(dx) < Math.abs(offset)) {
                candidateView.setTranslationX(offset < 0 ? Math.min(0, dx) : Math.max(0, dx));
                return;
            }
            swiping = false;
            candidateView.animate().translationX(0).setDuration(150).start();
            // The drag gives the swiped row, and the rows reached after it, the opposite of the
            // row's current state.
            begin(!callback.isSelected(candidate), candidate);
            return;
        }
        if (selecting) {
            // The point is kept inside the list, so a finger above or below it still reaches the
            // edge row. Gaps between rows match no child and change nothing.
            float x = Math.max(0, Math.min(rv.getWidth() - 1, e.getX()));
            float y = Math.max(0, Math.min(rv.getHeight() - 1, e.getY()));
            View child = rv.findChildViewUnder(x, y);
            if (child != null) {
                int position = rv.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    selectTo(position);
                }
            }
        }
    }

    private void begin(boolean select, int position) {
        selecting = true;
        mode = select;
        anchor = position;
        originals.clear();
        // Applies the mode to the anchor row straight away.
        selectTo(position);
    }

    /** Gives the rows from the anchor to the position the mode; rows outside get theirs back. */
    private void selectTo(int position) {
        int low = Math.min(anchor, position);
        int high = Math.max(anchor, position);
        List<Integer> outside = new ArrayList<>();
        // Rows are collected before they are removed, so the map is not changed while it is being
        // iterated.
        for (int row : originals.keySet()) {
            if (row < low || row > high) {
                outside.add(row);
            }
        }
        for (int row : outside) {
            // For example, with anchor 3 and the finger moved from row 6 back to row 4, rows 5 and
            // 6 get their earlier state back.
            callback.setSelected(row, originals.remove(row));
        }
        for (int row = low; row <= high; row++) {
            // A row already in the range keeps its saved original, which the mode value would
            // otherwise overwrite. Rows that cannot be selected are skipped.
            if (!originals.containsKey(row) && callback.canSelect(row)) {
                originals.put(row, callback.isSelected(row));
                callback.setSelected(row, mode);
            }
        }
    }

    private void finish() {
        // A swipe that never reached the offset ends without any selection, so applied is false.
        boolean applied = selecting;
        if (swiping && candidateView != null) {
            // Springs back a row still moved by an unfinished swipe.
            candidateView.animate().translationX(0).setDuration(150).start();
        }
        swiping = false;
        selecting = false;
        candidate = RecyclerView.NO_POSITION;
        candidateView = null;
        originals.clear();
        if (listener != null) {
            listener.onDragStateChanged(false);
            listener.onDragFinished(applied);
        }
        if (onSwipeListener != null) {
            onSwipeListener.onEnd(left);
        }
        if (stateListener != null) {
            stateListener.onSwipeLocked(false);
            stateListener.onSwipeEnded(applied);
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onDragStateChanged(true);
        }
        if (onSwipeListener != null) {
            onSwipeListener.onStart(left);
        }
        if (stateListener != null) {
            stateListener.onSwipeLocked(true);
        }
    }

    private void disallowParentIntercept() {
        // Keeps parents such as pagers or swipe-back from taking the rest of the gesture from the
        // list.
        ViewParent parent = recycler == null ? null : recycler.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }
}
