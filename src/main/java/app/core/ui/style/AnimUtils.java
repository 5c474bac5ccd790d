/*
 * Central lookup for text sizes, colours and one shared animation interpolator. Sizes are returned
 * in pixels, converted from sp through the display metrics, so they follow the user's font scale.
 * Colours come from theme attributes through ThemeColors or from colour resources through
 * ContextCompat. Each call therefore reflects the context's current theme and configuration.
 */
package app.core.ui.style;

import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import lib.ui.kit.util.ThemeColors;
import mark.vib.R;

/**
 * The app's text sizes (in pixels), text and control colours, and the interpolator of its small
 * view animations.
 */
public final class AnimUtils {

    /**
     * One instance returned by every getInterpolator call.
     */
    private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private AnimUtils() {
    }

    /**
     * Converts scaled pixels to pixels with the display metrics. At a scaled density of 2, 16 sp
     * becomes 32 px.
     */
    private static float sp(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
            context.getResources().getDisplayMetrics());
    }

    // Text sizes, in pixels.

    /** Size of ordinary text: list rows, fields, labels. */
    public static float getTextSize(Context context) {
        // Same value as getBodyTextSize and getInputTextSize; changing one does not change the
        // others.
        return sp(context, 16);
    }

    public static float getTitleTextSize(Context context) {
        return sp(context, 18);
    }

    public static float getBodyTextSize(Context context) {
        return sp(context, 16);
    }

    public static float getInputTextSize(Context context) {
        return sp(context, 16);
    }

    public static float getCaptionTextSize(Context context) {
        return sp(context, 14);
    }

    /** Size of the text in the full-page code editor. */
    public static float getEditorTextSize(Context context) {
        return sp(context, 14);
    }

    // Colours.

    public static int getTextColor(Context context) {
        // Delegates to the title colour, so ordinary text and titles share one colour.
        return ThemeColors.getTitleColor(context);
    }

    /**
     * Resolved from a theme attribute, so it changes with the context's theme.
     */
    public static int getSecondaryTextColor(Context context) {
        return ThemeColors.resolve(context, R.attr.attr0027);
    }

    public static int getHintColor(Context context) {
        return ThemeColors.resolve(context, R.attr.attr0025);
    }

    /** Colour of icons. */
    public static int getTintColor(Context context) {
        return ThemeColors.resolve(context, R.attr.attr0022);
    }

    public static int getAccentColor(Context context) {
        return ThemeColors.getAccentColor(context);
    }

    /** Background of a selected choice. */
    public static int getHighlightColor(Context context) {
        // Fixed colour resources, not theme attributes; they vary only through resource
        // qualifiers.
        return ContextCompat.getColor(context, R.color.color000b);
    }

    public static int getInputBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.color002a);
    }

    /** The send button while idle; the running state uses the accent colour. */
    public static int getSendButtonColor(Context context) {
        // Follows getTintColor, so changing the icon colour also changes the idle send button and
        // its ripple.
        return getTintColor(context);
    }

    /** The send button's touch ripple: its colour at half opacity. */
    public static int getSendButtonRippleColor(Context context) {
        // Keeps the RGB bits and forces alpha to 0x80 (128 of 255). For example, 0xFF336699
        // becomes 0x80336699.
        return (getSendButtonColor(context) & 0x00FFFFFF) | 0x80000000;
    }

    public static Interpolator getInterpolator() {
        return INTERPOLATOR;
    }
}
