/*
 * Wraps one view, sets its layout params at construction, and lets each call change the view or
 * its params and return the builder; build returns that same view. Size and margin methods write
 * into the params object already on the view. When a call needs fields the current params lack, it
 * replaces them with MarginLayoutParams or with the LinearLayout, FrameLayout or RelativeLayout
 * kind. Each replacement is copied from the current params through marginParams, so width, height
 * and margins survive, but fields only the old kind had, such as weight, gravity or relative
 * rules, do not. The view therefore ends up with the kind asked for by the last call that needed
 * one. Every (unit, value) form goes through px, which uses the view's display metrics.
 */
package lib.ui.kit.builder;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Sets up a view and its layout parameters in one chain and hands the view back with
 * {@link #build()}.
 *
 * Sizes given as one int are pixels (or MATCH_PARENT / WRAP_CONTENT for width and height); sizes
 * given as (unit, value) use a {@link TypedValue} unit, e.g. (COMPLEX_UNIT_DIP, 16). Methods whose
 * parameters need another kind of layout parameters (weight, gravity, relative rules) convert them,
 * keeping size and margins.
 */
public class ViewBuilder<V extends View> {

    /** Work to run on the view. */
    public interface ViewInit<T> {
        void init(T view);
    }

    private final V view;

    /**
     * The params must not be null, because width, height and every params helper read them back
     * from the view.
     */
    public ViewBuilder(V view, ViewGroup.LayoutParams params) {
        this.view = view;
        view.setLayoutParams(params);
    }

    public V build() {
        return view;
    }

    /**
     * Runs init at once, so it sees everything set by earlier calls and nothing from later ones.
     */
    public ViewBuilder<V> apply(ViewInit<? super V> init) {
        init.init(view);
        return this;
    }

    // Identity and looks.

    public ViewBuilder<V> id(int id) {
        view.setId(id);
        return this;
    }

    public ViewBuilder<V> contentDescription(int stringRes) {
        // 0 means no string and leaves any existing description in place.
        if (stringRes != 0) {
            view.setContentDescription(view.getContext().getString(stringRes));
        }
        return this;
    }

    /** A drawable or colour resource id, 0 for none, or else a colour value. */
    public ViewBuilder<V> background(int resOrColor) {
        // 0 always clears the background; backgroundColor is the way to pass 0 as a colour value.
        if (resOrColor == 0) {
            view.setBackground(null);
        } else if (isResource(resOrColor)) {
            view.setBackgroundResource(resOrColor);
        } else {
            view.setBackgroundColor(resOrColor);
        }
        return this;
    }

    public ViewBuilder<V> background(Drawable background) {
        view.setBackground(background);
        return this;
    }

    public ViewBuilder<V> backgroundResource(int drawableRes) {
        view.setBackgroundResource(drawableRes);
        return this;
    }

    public ViewBuilder<V> backgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public ViewBuilder<V> elevation(int unit, int value) {
        // Elevation is set on the view itself rather than in its params, so a params replacement
        // does not affect it.
        view.setElevation(px(unit, value));
        return this;
    }

    /** Text size of a text view. */
    public ViewBuilder<V> setTextSize(int unit, int size) {
        // Views that are not TextViews ignore the call; the unit is a TypedValue unit, as in the
        // (unit, value) methods.
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(unit, size);
        }
        return this;
    }

    // Size.

    public ViewBuilder<V> width(int width) {
        // Writes straight into the current params without calling requestLayout, so on a view that
        // is already laid out the change shows only after its next layout pass.
        view.getLayoutParams().width = width;
        return this;
    }

    public ViewBuilder<V> width(int unit, int value) {
        // Example: (COMPLEX_UNIT_DIP, 48) at a display density of 2.0 gives 96 pixels.
        return width(px(unit, value));
    }

    public ViewBuilder<V> height(int height) {
        view.getLayoutParams().height = height;
        return this;
    }

    public ViewBuilder<V> height(int unit, int value) {
        return height(px(unit, value));
    }

    public ViewBuilder<V> minWidth(int unit, int value) {
        // Minimum sizes live on the view, so they survive any later params replacement.
        view.setMinimumWidth(px(unit, value));
        return this;
    }

    public ViewBuilder<V> minHeight(int unit, int value) {
        view.setMinimumHeight(px(unit, value));
        return this;
    }

    /** Largest width of a text or image view, in pixels. */
    public ViewBuilder<V> maxWidth(float width) {
        // The cast truncates, so 120.7f becomes 120; other view kinds ignore the call.
        if (view instanceof TextView) {
            ((TextView) view).setMaxWidth((int) width);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setMaxWidth((int) width);
        }
        return this;
    }

    // Layout in the parent.

    public ViewBuilder<V> weight(float weight) {
        // Params of any other kind are first converted to LinearLayout params, which drops what
        // only the old kind held.
        linearParams().weight = weight;
        return this;
    }

    /** Gravity of the view inside its parent (a {@link android.view.Gravity} value). */
    public ViewBuilder<V> layoutGravity(int gravity) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // LinearLayout params already have a gravity field and are kept. Every other kind is
        // converted to FrameLayout params, so rules added earlier by align or alignTo are lost.
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = gravity;
        } else {
            frameParams().gravity = gravity;
        }
        return this;
    }

    /**
     * Places the view in its RelativeLayout parent. The flags hold one group of bits per axis,
     * horizontal in bits 0-3 and vertical in bits 4-7, as in {@link android.view.Gravity}: 1
     * centres the view on that axis, 8 alone puts it at the parent's end (right / bottom).
     */
    public ViewBuilder<V> align(int flags) {
        RelativeLayout.LayoutParams lp = relativeParams();
        // Example: flags 0x81 gives horizontal 1 and vertical 8, so the view is centred
        // horizontally and aligned to the parent's bottom.
        int horizontal = flags & 0xF;
        int vertical = (flags >> 4) & 0xF;
        // Bit 1 is tested before bit 8, so a group with both bits centres the view, and a group
        // with neither adds no rule. Rules are only ever added here, never removed.
        if ((horizontal & 1) != 0) {
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if ((horizontal & 8) != 0) {
            // ALIGN_PARENT_END follows layout direction, so in a right-to-left layout the end is
            // the left edge.
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        if ((vertical & 1) != 0) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else if ((vertical & 8) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        return this;
    }

    /**
     * Places the view next to a sibling of its RelativeLayout parent, with the axis bits of
     * {@link #align}: 2 puts it after the anchor (below / at its end), 4 before it (above / at
     * its start).
     */
    public ViewBuilder<V> alignTo(int flags, int anchorId) {
        RelativeLayout.LayoutParams lp = relativeParams();
        int horizontal = flags & 0xF;
        int vertical = (flags >> 4) & 0xF;
        // Example: flags 0x20 gives horizontal 0 and vertical 2, so only BELOW anchorId is added.
        if ((horizontal & 2) != 0) {
            // END_OF and START_OF follow layout direction, so in a right-to-left layout "after"
            // means to the anchor's left.
            lp.addRule(RelativeLayout.END_OF, anchorId);
        } else if ((horizontal & 4) != 0) {
            lp.addRule(RelativeLayout.START_OF, anchorId);
        }
        if ((vertical & 2) != 0) {
            lp.addRule(RelativeLayout.BELOW, anchorId);
        } else if ((vertical & 4) != 0) {
            lp.addRule(RelativeLayout.ABOVE, anchorId);
        }
        return this;
    }

    // Margins.

    public ViewBuilder<V> margin(int unit, int value) {
        // The value is converted once and the same pixel count is used on all four sides.
        int px = px(unit, value);
        marginParams().setMargins(px, px, px, px);
        return this;
    }

    public ViewBuilder<V> margin(int unit, int left, int top, int right, int bottom) {
        // Left and right here are absolute sides, unlike marginStart and marginEnd, which follow
        // layout direction.
        marginParams().setMargins(px(unit, left), px(unit, top), px(unit, right), px(unit, bottom));
        return this;
    }

    public ViewBuilder<V> setMargin(int px) {
        marginParams().setMargins(px, px, px, px);
        return this;
    }

    public ViewBuilder<V> marginTop(int px) {
        // Only the top margin changes; the other three keep their values.
        marginParams().topMargin = px;
        return this;
    }

    public ViewBuilder<V> marginTop(int unit, int value) {
        return marginTop(px(unit, value));
    }

    public ViewBuilder<V> marginBottom(int px) {
        marginParams().bottomMargin = px;
        return this;
    }

    public ViewBuilder<V> marginBottom(int unit, int value) {
        return marginBottom(px(unit, value));
    }

    public ViewBuilder<V> marginStart(int unit, int value) {
        marginParams().setMarginStart(px(unit, value));
        return this;
    }

    public ViewBuilder<V> marginEnd(int unit, int value) {
        marginParams().setMarginEnd(px(unit, value));
        return this;
    }

    public ViewBuilder<V> marginHorizontal(int px) {
        // Start and end follow layout direction, unlike the left and right of the five-argument
        // margin.
        ViewGroup.MarginLayoutParams lp = marginParams();
        lp.setMarginStart(px);
        lp.setMarginEnd(px);
        return this;
    }

    public ViewBuilder<V> marginHorizontal(int unit, int value) {
        return marginHorizontal(px(unit, value));
    }

    // Padding.

    public ViewBuilder<V> padding(int px) {
        // setPaddingRelative treats start and end by layout direction; with one value on every
        // side the direction makes no difference.
        view.setPaddingRelative(px, px, px, px);
        return this;
    }

    public ViewBuilder<V> padding(int unit, int value) {
        return padding(px(unit, value));
    }

    public ViewBuilder<V> padding(int unit, int left, int top, int right, int bottom) {
        // Absolute left and right sides, matching the five-argument margin.
        view.setPadding(px(unit, left), px(unit, top), px(unit, right), px(unit, bottom));
        return this;
    }

    public ViewBuilder<V> paddingTop(int px) {
        // Each single-side setter reads the other three sides back from the view so that only one
        // side changes. For example, padding 8 followed by paddingTop 16 leaves 8 on start, end
        // and bottom.
        view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V> paddingTop(int unit, int value) {
        return paddingTop(px(unit, value));
    }

    public ViewBuilder<V> paddingBottom(int px) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), px);
        return this;
    }

    public ViewBuilder<V> paddingBottom(int unit, int value) {
        return paddingBottom(px(unit, value));
    }

    public ViewBuilder<V> paddingStart(int px) {
        view.setPaddingRelative(px, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V> paddingStart(int unit, int value) {
        return paddingStart(px(unit, value));
    }

    public ViewBuilder<V> paddingEnd(int px) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), px, view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V> paddingEnd(int unit, int value) {
        return paddingEnd(px(unit, value));
    }

    public ViewBuilder<V> paddingLeft(int px) {
        // Absolute sides, so this pairs with the five-argument padding rather than with
        // paddingStart and paddingEnd.
        view.setPadding(px, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V> paddingRight(int px) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), px, view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V> paddingHorizontal(int px) {
        // Start and end get the same value, while top and bottom are read back unchanged.
        view.setPaddingRelative(px, view.getPaddingTop(), px, view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<V> paddingHorizontal(int unit, int value) {
        return paddingHorizontal(px(unit, value));
    }

    public ViewBuilder<V> paddingVertical(int px) {
        // Top and bottom get the same value, while start and end are read back unchanged.
        view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), px);
        return this;
    }

    public ViewBuilder<V> paddingVertical(int unit, int value) {
        return paddingVertical(px(unit, value));
    }

    // Helpers.

    private int px(int unit, int value) {
        // applyDimension gives a float pixel count, which is rounded to the nearest int. For
        // example, 16 dip at density 2.75 gives 44.0, which becomes 44, and 1 dip at density 0.75
        // gives 0.75, which becomes 1.
        return Math.round(TypedValue.applyDimension(unit, value,
            view.getResources().getDisplayMetrics()));
    }

    private boolean isResource(int value) {
        // Android resource ids carry a package byte and a type byte in their top two bytes, and
        // neither is zero. A value with either byte 0, such as 0xFF000000, is read as a colour
        // without asking Resources.
        if ((value >>> 24) == 0 || ((value >>> 16) & 0xFF) == 0) {
            return false;
        }
        try {
            // For any other value the lookup decides: a type name found means a real resource, and
            // NotFoundException means a colour.
            view.getResources().getResourceTypeName(value);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    private ViewGroup.MarginLayoutParams marginParams() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // LinearLayout, FrameLayout and RelativeLayout params all extend MarginLayoutParams, so
        // they are returned as they are and keep their kind.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) lp;
        }
        // Plain params are copied into MarginLayoutParams with their width and height and zero
        // margins. The copy is set on the view so later calls read it back.
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(lp);
        view.setLayoutParams(margins);
        return margins;
    }

    private LinearLayout.LayoutParams linearParams() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            return (LinearLayout.LayoutParams) lp;
        }
        // Built from marginParams so width, height and margins carry over into the new
        // LinearLayout params.
        LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(marginParams());
        view.setLayoutParams(linear);
        return linear;
    }

    private FrameLayout.LayoutParams frameParams() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) lp;
        }
        // Same conversion as linearParams, producing FrameLayout params that carry over width,
        // height and margins.
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(marginParams());
        view.setLayoutParams(frame);
        return frame;
    }

    private RelativeLayout.LayoutParams relativeParams() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            return (RelativeLayout.LayoutParams) lp;
        }
        // Same conversion again: width, height and margins carry over, and the new RelativeLayout
        // params start with no rules.
        RelativeLayout.LayoutParams relative = new RelativeLayout.LayoutParams(marginParams());
        view.setLayoutParams(relative);
        return relative;
    }
}
