/*
 * Caps the frame's height by rewriting the height spec before the frame measures itself and its
 * children; setMaxHeight stores the cap and asks for a new layout pass.
 */
package mark.via.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that is never taller than its maximum height (in pixels; 0 means no limit). Content
 * taller than that is cut to the limit, so a list inside it scrolls.
 */
public class MaxHeightLayout extends FrameLayout {

    private int maxHeight;

    public MaxHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // With maxHeight 300: AT_MOST 500 becomes AT_MOST 300, EXACTLY 500 becomes EXACTLY
            // 300, UNSPECIFIED becomes AT_MOST 300, and specs of 300 or less stay unchanged.
            if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                    mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
