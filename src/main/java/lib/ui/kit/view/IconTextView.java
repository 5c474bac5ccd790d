/*
 * Sizes and tints compound drawables as they are set. setCompoundDrawables passes each non-null
 * icon through fit, which sets its bounds and tint before TextView uses it. setIconSize and
 * setDrawableTint only affect icons set after them, so call them first.
 */
package lib.ui.kit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * A text with icons beside it, given through setCompoundDrawables: each icon is drawn at the size
 * set by setIconSize (its own size until then) and in the colour set by setDrawableTint.
 */
public class IconTextView extends TextView {

    private int iconWidth;
    private int iconHeight;
    private boolean tinted;
    private int tint;

    public IconTextView(Context context) {
        super(context);
    }

    /** The width and height, in pixels, that the icons are drawn at. */
    public void setIconSize(float width, float height) {
        // Rounded to whole pixels, and 0 or less keeps the icon's own size on that axis. For
        // example, setIconSize(24.4f, 0) draws icons 24 pixels wide at their intrinsic height.
        iconWidth = Math.round(width);
        iconHeight = Math.round(height);
    }

    public void setDrawableTint(int color) {
        tinted = true;
        tint = color;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(fit(left), fit(top), fit(right), fit(bottom));
    }

    private Drawable fit(Drawable icon) {
        if (icon != null) {
            icon.setBounds(0, 0, iconWidth > 0 ? iconWidth : icon.getIntrinsicWidth(),
                    iconHeight > 0 ? iconHeight : icon.getIntrinsicHeight());
            if (tinted) {
                // Once setDrawableTint has been called, every later icon is tinted, and nothing
                // turns the tint off again.
                icon.setTint(tint);
            }
        }
        return icon;
    }
}
