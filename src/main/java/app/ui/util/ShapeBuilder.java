/*
 * Configures one GradientDrawable through chained setters. build returns that drawable, wrapped in
 * a RippleDrawable when a ripple colour was given. Every call to build hands out the same shape,
 * so setter calls made afterwards also change drawables already built.
 */
package app.ui.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/** Builds a plain shape drawable: corners or an oval, fill, outline and a ripple on touch. */
public class ShapeBuilder {

    private final GradientDrawable shape = new GradientDrawable();
    private Integer rippleColor;

    public ShapeBuilder cornerRadius(float px) {
        shape.setCornerRadius(px);
        return this;
    }

    /** 0 is a rectangle, 1 an oval (GradientDrawable's shapes). */
    public ShapeBuilder shape(int kind) {
        shape.setShape(kind);
        return this;
    }

    /** A 1-pixel outline in this colour. */
    public ShapeBuilder strokeColor(int color) {
        // The width of 1 is in pixels, not dp.
        shape.setStroke(1, color);
        return this;
    }

    public ShapeBuilder fillColor(int color) {
        shape.setColor(color);
        return this;
    }

    public ShapeBuilder rippleColor(int color) {
        rippleColor = color;
        return this;
    }

    public Drawable build() {
        // With no mask layer given, the ripple is limited to the shape's own outline.
        return rippleColor == null ? shape
                : new RippleDrawable(ColorStateList.valueOf(rippleColor), shape, null);
    }
}
