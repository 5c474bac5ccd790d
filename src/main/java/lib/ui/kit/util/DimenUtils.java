/*
 * Static wrappers over Resources and ContextCompat. tintIcon combines getDrawable with a theme
 * colour that ThemeColors.resolve gives for R.attr.attr0022.
 */
package lib.ui.kit.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import mark.vib.R;

/** Reads resources: dimensions, colours and drawables, and checks a permission. */
public final class DimenUtils {

    private DimenUtils() {
    }

    /** A dimension resource in pixels, unrounded. */
    public static float getDimension(Context context, int dimenRes) {
        // Scales the value by density without rounding, so the result can be fractional.
        return context.getResources().getDimension(dimenRes);
    }

    /** A dimension resource in whole pixels. */
    public static int getDimensionPixelSize(Context context, int dimenRes) {
        // Rounds the value, and a non-zero size never drops below one pixel.
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /** A drawable resource tinted in the theme's icon colour. */
    public static Drawable tintIcon(Context context, int drawableRes) {
        Drawable icon = getDrawable(context, drawableRes);
        // A drawable that cannot be loaded gives null instead of failing.
        if (icon == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        icon = icon.mutate();
        icon.setTint(ThemeColors.resolve(context, R.attr.attr0022));
        return icon;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Compares the result with PERMISSION_GRANTED, so any other answer counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED;
    }
}
