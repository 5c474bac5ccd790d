/*
 * Draws an accent dot on the track at one chosen step, then lets the normal seek bar draw over it,
 * so the thumb covers the dot when it sits on that step. The dot's position is recomputed from the
 * padding, width and max on every draw.
 */
package app.ui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SeekBar;

import lib.ui.kit.util.ThemeColors;

/**
 * A seek bar that marks one step on its track (for example the inherited default), so the user
 * can see where that value lies while moving the thumb.
 */
public class HighlightSeekBar extends SeekBar {

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no mark.
     */
    private int highlightProgress = -1;

    public HighlightSeekBar(Context context) {
        super(context);
        markPaint.setColor(ThemeColors.getAccentColor(context));
    }

    /** Marks the given step; a value outside 0..max removes the mark. */
    public void setHighlightProgress(int progress) {
        highlightProgress = progress;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int max = getMax();
        // max > 0 avoids dividing by zero below.
        if (highlightProgress >= 0 && highlightProgress <= max && max > 0) {
            int left = getPaddingLeft();
            int width = getWidth() - left - getPaddingRight();
            // Step 3 of max 10 on a 200px track with 20px left padding sits at 20 + 200*0.3 =
            // 80px.
            float fraction = (float) highlightProgress / max;
            // In right-to-left layouts the track runs from the right, so the fraction is flipped.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                fraction = 1f - fraction;
            }
            // A radius of 4dp, converted to pixels.
            float radius = getResources().getDisplayMetrics().density * 4;
            canvas.drawCircle(left + width * fraction, getHeight() / 2f, radius, markPaint);
        }
        super.onDraw(canvas);
    }
}
