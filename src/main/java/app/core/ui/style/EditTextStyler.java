/*
 * Applies a common text look to TextViews and EditTexts. applyStyle sets only the accent-coloured
 * selection and, in fields, the cursor. applyTheme walks a view tree and calls applyStyle on every
 * TextView it meets. The font, colour, direction and size helpers are separate, so callers combine
 * them as needed. The cursor colour takes effect only on API 29 and later; older devices keep the
 * default cursor.
 */
package app.core.ui.style;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import lib.ui.kit.util.ThemeColors;

/**
 * Gives text views and fields the app's text style: the selection in the accent colour and, in
 * fields, a cursor in the accent colour.
 */
public final class EditTextStyler {

    /**
     * Family name passed to Typeface.create by applyFont.
     */
    private static final String FONT_FAMILY = "sans-serif";

    private EditTextStyler() {
    }

    /** Applies the text style to the view. */
    public static void applyStyle(TextView view) {
        // Takes the accent colour from the view's own context, so a themed context yields its own
        // accent.
        setAccentColor(view, ThemeColors.getAccentColor(view.getContext()));
    }

    /** A field of several lines: wraps its text and scrolls it vertically. */
    public static void applyMultiLineStyle(EditText view) {
        applyStyle(view);
        // Turning off horizontal scrolling makes long lines wrap inside the field's width.
        view.setHorizontallyScrolling(false);
        view.setVerticalScrollBarEnabled(true);
    }

    /** Applies the text style to every text view in the tree. */
    public static void applyTheme(View root) {
        // TextView is tested first, so an EditText or Button (both TextViews) is styled and not
        // descended into. Other ViewGroups are walked depth-first; plain Views are skipped.
        if (root instanceof TextView) {
            applyStyle((TextView) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTheme(group.getChildAt(i));
            }
        }
    }

    /** The app's font, keeping the view's bold or italic style. */
    public static void applyFont(TextView view) {
        Typeface current = view.getTypeface();
        // A view with no typeface yet is treated as NORMAL, so only an existing bold or italic
        // style carries over.
        int style = current == null ? Typeface.NORMAL : current.getStyle();
        view.setTypeface(Typeface.create(FONT_FAMILY, style));
    }

    public static void applyTextColor(TextView view) {
        view.setTextColor(ThemeColors.getTitleColor(view.getContext()));
    }

    /** Lays text out by its first strong character, so that right-to-left text reads right. */
    public static void applyTextDirection(TextView view) {
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    }

    /** Text size in pixels. */
    public static void setTextSize(TextView view, float px) {
        // Takes pixels, matching the pixel values returned by AnimUtils sizes; passing sp here
        // would scale twice.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /** Colours the selection and, in a field, the cursor. */
    public static void setAccentColor(TextView view, int color) {
        // The selection uses the colour's RGB at alpha 0x66 (102 of 255). For example, 0xFF2196F3
        // becomes 0x662196F3.
        view.setHighlightColor((color & 0x00FFFFFF) | 0x66000000);
        if (view instanceof EditText) {
            setCursorColor((EditText) view, color);
        }
    }

    /** The cursor colour of a field; Android allows setting it from API 29. */
    public static void setCursorColor(EditText view, int color) {
        // On older versions the call does nothing, and the theme's cursor remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            // The cursor is 2 dp wide, rounded to whole pixels. At a density of 2.75 that is 5.5,
            // which rounds to 6 px.
            cursor.setSize(Math.round(2 * view.getResources().getDisplayMetrics().density), 0);
            view.setTextCursorDrawable(cursor);
        }
    }
}
