package app.ui.tabs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lib.ui.kit.util.DimensionUtil;

import java.lang.ref.WeakReference;

/**
 * Touch handling for one view. Moving past the slop locks a swipe to one axis. Holding 300 ms
 * without a lock switches to a free drag.
 */
public class DragTouchListener implements View.OnTouchListener {
    public final int touchSlop;
    public final Runnable longPressTask = new Runnable() {

        @Override
        public void run() {

            // The press is ignored once an axis is locked or the listener is disabled.
            if (axisLock != 0 || !enabled) {
                //only before a swipe axis was chosen
                return;
            }

            //drag can be done with long pressing
            dragging = true;
            final View view = dragView.get();
            if (view == null) {
                return;
            }

            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Half alpha marks drag mode; animateReturn restores the alpha saved on press.
            view.setAlpha(0.5f);
        }
    };

    public WeakReference<View> dragView;
    public boolean dragging = false;
    public int startRawX;
    public int startRawY;
    /**
     * Direction bits: 1 is negative X, 2 positive X, 4 negative Y, 8 positive Y, 0 none.
     */
    public int swipeDirection = 0;
    public int swipeThreshold;
    /**
     * 0 means not yet chosen. 3 means horizontal and 12 vertical. A mask with one of its two bits
     * cleared limits movement to the side whose bit remains.
     */
    public int axisLock = 0;
    public boolean enabled = true;
    public float originalAlpha ;
    public DragTouchListener.DragCallback callback;
    public long downTime;

    public DragTouchListener(@Nullable View dragView) {
        if (dragView == null) {
            throw new NullPointerException("The drag view can not be null");
        }

        // Registers itself, so creating the listener is enough to attach it.
        dragView.setOnTouchListener(this);

        // Thresholds in dp: 6 dp of slop and 30 dp to count as a swipe. At density 2 that is 12 px
        // and 60 px.
        this.touchSlop = DimensionUtil.dp(dragView.getContext(), 6.0f);
        this.swipeThreshold = DimensionUtil.dp(dragView.getContext(), 30.0f);
    }

    /**
     *  Determines the starting position of the View.
     */
    public final void onPress(View view, MotionEvent event) {

        //wont be visibly dragged unless held for 300ms
        dragView = new WeakReference<>(view);
        dragging = false;
        // Removed again when an axis locks or on release without a drag.
        view.postDelayed(longPressTask, 300);

        originalAlpha = view.getAlpha();
        // Raw screen coordinates do not change with the view's own translation, so deltas stay
        // stable while it moves.
        startRawX = (int) event.getRawX();
        startRawY = (int) event.getRawY();
        downTime = SystemClock.elapsedRealtime();
    }

    /**
     * Changes X and Y translations during swipe. Takes care of the direction.
     * Dragging mode doesn't apply swipe direction state.
     */
    public final void onMove(View view, MotionEvent event) {
        // Figure out the deltas
        int moveX = (int) (event.getRawX() - startRawX);
        int moveY = (int) (event.getRawY() - startRawY);

        // Save rawX and rawY for next calls
        startRawX = (int) event.getRawX();
        startRawY = (int) event.getRawY();

        if (dragging) {
            // dragging mode
            view.setTranslationX(view.getTranslationX() + moveX);
            view.setTranslationY(view.getTranslationY() + moveY);

        } else {
            // not dragging, we are swiping

            // check for axis lock
            if (axisLock == 0 && (Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop)) {
                // select X or Y lock, it can't change
                // direction bits: 1 and 2 horizontal, 4 and 8 vertical
                axisLock = Math.abs(moveX) > Math.abs(moveY) ? 3 : 12;

                // remove drag check
                view.removeCallbacks(longPressTask);
            }
            // No translation until an axis is chosen.
            if (axisLock == 0) {
                // decide on which side is axis allowed to move
                return;
            }

            // horizontal axis, damped to 75%
            if ((axisLock & 3) != 0) {
                // Only 75% of the finger movement is applied. For example a 40 px delta moves the
                // view 30 px.
                moveX = (int) (moveX * 0.75f);
                // one-sided restrictions
                if ((axisLock & 1) == 0) {
                    moveX = Math.max(0, (int) (view.getTranslationX() + moveX));
                } else if ((axisLock & 2) == 0) {
                    moveX = Math.min(0, (int) (view.getTranslationX() + moveX));
                } else {
                    moveX = (int) (view.getTranslationX() + moveX);
                }

                moveY = 0;

            } else {
                // vertical axis, damped to 75%
                moveY = (int) (moveY * 0.75f);
                // one-sided restrictions
                if ((axisLock & 4) == 0) {
                    moveY = Math.max(0, (int) (view.getTranslationY() + moveY));
                } else if ((axisLock & 8) == 0) {
                    moveY = Math.min(0, (int) (view.getTranslationY() + moveY));
                } else {
                    moveY = (int) (view.getTranslationY() + moveY);
                }
                moveX = 0;
            }

            // The other axis is always set back to 0.
            view.setTranslationX(moveX);
            view.setTranslationY(moveY);

            // update swipe direction
            if (Math.abs(moveX) > swipeThreshold) {
                swipeDirection = moveX > 0 ? 2 : 1;

            } else if (Math.abs(moveY) > swipeThreshold) {
                swipeDirection = moveY > 0 ? 8 : 4;

            } else {
                swipeDirection = 0;
            }

            // notify callback about direction change
            if (callback != null) {
                // Reported on every move, even when the direction did not change.
                callback.onDirectionChanged(swipeDirection);
            }
        }
    }

    /**
     * Prepares for animation back to origin.
     */
    public final void animateReturn(final View view, final MotionEvent event) {
        int fromX = (int) view.getTranslationX();
        int fromY = (int) view.getTranslationY();
        int toX;
        int toY;
        if (dragging) {
            view.setAlpha(originalAlpha);

            // Without a callback the target is the last pointer position.
            int[] dropTarget = callback == null ? new int[]{startRawX, startRawY}
                    : callback.getDropTarget(view, startRawX, startRawY);

            // toX and toY are the remaining distance: the target minus the layout position minus
            // the current offset. The animation adds them to the starting translation.
            toX = dropTarget[0] - view.getLeft() - fromX;
            toY = dropTarget[1] - view.getTop() - fromY;

        } else {
            // remove long press callback
            view.removeCallbacks(longPressTask);

            // Returning from a swipe goes back to translation 0.
            toX = -fromX;
            toY = -fromY;
        }

        // animation with time depending on distance
        long duration = (long) (Math.min(1.0f, Math.max(Math.abs(toX), Math.abs(toY)) / (30.0f * touchSlop)) * 150.0f + 100.0f);
        ValueAnimator animator  = ValueAnimator.ofFloat(0f, 1f);
        final int finalFromX = fromX;
        final int finalFromY = fromY;
        final int finalToX = toX;
        final int finalToY = toY;
        animator.addUpdateListener(animation -> {
            int animatedFinalX = (int) (finalFromX + finalToX * ((Float) animation.getAnimatedValue()));
            int animatedFinalY = (int) (finalFromY + finalToY * ((Float) animation.getAnimatedValue()));

            view.setTranslationX(animatedFinalX);
            view.setTranslationY(animatedFinalY);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Release runs only after the view has settled, so the callbacks see the final
                // position.
                onRelease(view, event);
            }
        });

        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(duration);
        animator.start();

    }

    /**
     * Release checking.
     */
    public final void onRelease(View view, MotionEvent event) {
        // Without a callback only the swipe state is reset. The dragging flag is cleared on the
        // next press.
        if (callback == null) {
            // no callback is set... just reset the state
            swipeDirection = 0;
            axisLock = 0;
            return;
        }

        if (dragging) {
            // real drop
            view.setTranslationX(0);
            view.setTranslationY(0);
            callback.onDragEnd();
            return;

        } else {
            // check if it is time for action
            if (swipeDirection != 0) {
                // Direction 0 is reported after the swipe so listeners can clear any direction
                // feedback.
                callback.onSwipe(swipeDirection);
                swipeDirection = 0;
                callback.onDirectionChanged(0);

            } else if (axisLock == 0 && SystemClock.elapsedRealtime() - downTime < 300) {
                // a short touch without swipe is a tap
                callback.onTap();
            }
        }

        axisLock = 0;
    }

    public DragTouchListener setCallback(DragTouchListener.DragCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                onPress(v, event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onMove(v, event);
                break;
            }
            // This case has no break and falls through, so a cancel also calls performClick and
            // animates back.
            case MotionEvent.ACTION_CANCEL: {
                // handled like ACTION_UP
            }
            case MotionEvent.ACTION_UP: {
                // call perform click for accessibility support
                v.performClick();

                // done with dragging, now do the animation stuff
                animateReturn(v, event);

                break;
            }
        }

        // Always consumes the event, otherwise no MOVE or UP events would follow the DOWN.
        return true;
    }

    /**
     * getDropTarget must return at least two values, the x and y of the drop point.
     */
    public interface DragCallback {

        /**
         * Called when a drag is released.
         */
        void onDragEnd();

        /**
         * Called when the swipe direction changes.
         * @param direction current swipe direction or 0
         */
        void onDirectionChanged(int direction);

        /**
         * Called when a swipe is completed.
         * @param direction completed swipe direction
         */
        void onSwipe(int direction);

        /**
         * Called when view was just tapped.
         */
        void onTap();

        /**
         * Provides a position where the view should be dropped.
         */
        @NonNull
        int[] getDropTarget(View view, int startRawX, int startRawY);
    }
}
