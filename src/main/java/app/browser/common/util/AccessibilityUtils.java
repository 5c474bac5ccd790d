/*
 * Static helpers that give lists, scroll views, fields, texts, icon buttons and seek bars the
 * settings the pages share. Each one only changes the view passed to it, and some combine others.
 * For example, applyPadding calls setScrollClipping and createEmptyView calls styleEmptyText.
 */
package app.browser.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import mark.vib.R;

/**
 * Small view set-ups the pages share: lists and scroll views, input fields, secondary and heading
 * texts, icon buttons, seek bars, and the text shown when a list is empty.
 */
public final class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    // Lists and scroll views.

    /** A list or scroll view: an overlaid scroll bar, and the edge glow only when it scrolls. */
    public static void applyListStyle(View list) {
        list.setVerticalScrollBarEnabled(true);
        // The scroll bar draws over the content and takes no space of its own.
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Lists too short to scroll show no edge glow.
        list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    public static void hideScrollBars(View view) {
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
    }

    public static void disableOverScroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void disableScrollFading(View view) {
        view.setVerticalFadingEdgeEnabled(false);
        view.setHorizontalFadingEdgeEnabled(false);
    }

    /** Lets the content scroll through the view's padding instead of being cut at it. */
    public static void setScrollClipping(View view) {
        // Views that are not ViewGroups are left as they are.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(false);
        }
    }

    /** Space above the first and below the last item of a list. */
    public static void applyPadding(View list) {
        // Only the top and bottom padding is replaced, so side padding set earlier stays.
        int space = DimensionUtil.dp(list.getContext(), 8);
        list.setPadding(list.getPaddingLeft(), space, list.getPaddingRight(), space);
        // With clipping off, the first and last items scroll into the 8dp padding and are not cut
        // off at it.
        setScrollClipping(list);
    }

    /** Lets screen readers reach the list's items. */
    public static void setAccessibleItems(View list) {
        list.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /** A container whose field takes the focus before the container itself. */
    public static void configureFocus(View container) {
        // The container takes the focus only when none of its children wants it.
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    /** Holds the list's layout while it is being set up. */
    public static void disable(RecyclerView list) {
        // While suppressed, the list does no layout and ignores scrolling; every call must be
        // followed by enable.
        list.suppressLayout(true);
    }

    /** Lays the list out again after {@link #disable}. */
    public static void enable(RecyclerView list) {
        list.suppressLayout(false);
    }

    /** The text shown in place of an empty list, centred in the space it is given. */
    public static TextView createEmptyView(Context context) {
        TextView view = new TextView(context);
        view.setText(R.string.str0125);
        // Same colour attribute as styleSecondary, so empty-list text matches second lines.
        view.setTextColor(ThemeColors.resolve(context, R.attr.attr0027));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        styleEmptyText(view);
        // These layout params only work inside a FrameLayout parent.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return view;
    }

    // Input fields.

    /** A field that takes the focus on touch and shows its cursor. */
    public static void configureInput(EditText field) {
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.setCursorVisible(true);
    }

    /** Whether long lines scroll sideways (true) or wrap (false). */
    public static void setHorizontallyScrolling(EditText field, boolean horizontal) {
        // The scroll bar is turned on only together with sideways scrolling.
        field.setHorizontallyScrolling(horizontal);
        field.setHorizontalScrollBarEnabled(horizontal);
    }

    // Texts.

    /** A second line of a row: the secondary text colour, on one line. */
    public static void styleSecondary(TextView view) {
        view.setTextColor(ThemeColors.resolve(view.getContext(), R.attr.attr0027));
        setupTextView(view);
    }

    /** One line, cut with an ellipsis at the end. */
    public static void setupTextView(TextView view) {
        view.setSingleLine(true);
        // The ellipsis only works because the text is limited to a single line.
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** Centred text with room around it, as for a notice in an empty area. */
    public static void styleEmptyText(TextView view) {
        view.setGravity(Gravity.CENTER);
        int space = DimensionUtil.dp(view.getContext(), 16);
        view.setPadding(space, space, space, space);
    }

    /** Tells screen readers that the text is a heading. */
    public static void markAsHeading(TextView view) {
        ViewCompat.setAccessibilityHeading(view, true);
    }

    // Icon buttons.

    /** An icon button: the icon fitted inside, and a touch ripple when it has no background. */
    public static void styleIconButton(ImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A background the button already has is kept.
        if (view.getBackground() == null) {
            TypedValue value = new TypedValue();
            // resolveAttribute with true follows references. A resourceId of 0 means the attribute
            // is a plain value, and no background is set then.
            if (view.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, value, true)
                    && value.resourceId != 0) {
                view.setBackgroundResource(value.resourceId);
            }
        }
    }

    /** Enables or disables the button; a disabled one is drawn faded. */
    public static void setEnabled(ImageView view, boolean enabled) {
        view.setEnabled(enabled);
        // 0.4 alpha is the faded look; enabling again returns it to fully opaque.
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    public static void setTint(ImageView view, int color) {
        DimensionUtil.tint(color, view);
    }

    // Seek bars.

    /** Moves the bar one step per arrow key press. */
    public static void configureSeekBar(SeekBar bar) {
        // One unit of progress per key press, whatever the bar's maximum is.
        bar.setKeyProgressIncrement(1);
    }
}
