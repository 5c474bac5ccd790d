/*
 * Draws one dot per page as a custom view: the dot at the current index takes the colour from
 * ThemeColors.getAccentColor, and the others take a colour resolved from a theme attribute. Each
 * dot is 6 dp across and the dots sit one diameter apart, so the row is 2 × count − 1 diameters
 * wide. Changing the count alters the measured size, while changing the current index only alters
 * the colours.
 */
package app.ui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import lib.ui.kit.util.ThemeColors;
import mark.vib.R;

/**
 * A row of dots, one per page, with the current page's dot in the accent colour. Nothing is
 * drawn for a single page.
 */
public class PageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dot;
    private final int activeColor;
    private final int inactiveColor;
    private int count;
    private int currentIndex;

    public PageIndicator(Context context) {
        super(context);
        // Diameter in pixels is 6 dp times the screen density, for example 12 px at density 2.
        dot = context.getResources().getDisplayMetrics().density * 6;
        activeColor = ThemeColors.getAccentColor(context);
        inactiveColor = ThemeColors.resolve(context, R.attr.attr0027);
    }

    public void setIndicatorItemCount(int count) {
        this.count = count;
        // The width depends on count, so a new layout pass is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        invalidate();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 12 px dot and 3 pages give 12 × 5 = 60 px. One page or none gives a width of
        // 0, but the height still holds one dot.
        int width = count > 1 ? Math.round(dot * (2 * count - 1)) : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
            resolveSize(Math.round(dot) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 1) {
            return;
        }
        float step = dot * 2;
        // Centres the row in the full view width. With width 60 and dot 12, the first centre is at
        // 6, and the step of 24 puts the next centres at 30 and 54.
        float start = (getWidth() - dot * (2 * count - 1)) / 2f + dot / 2f;
        float y = getPaddingTop() + dot / 2f;
        for (int i = 0; i < count; i++) {
            // In right-to-left layouts the drawing order is reversed, so page 0 gets the rightmost
            // dot. An index outside 0..count−1 leaves every dot inactive.
            int position = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? count - 1 - i : i;
            paint.setColor(position == currentIndex ? activeColor : inactiveColor);
            canvas.drawCircle(start + step * i, y, dot / 2f, paint);
        }
    }
}
