/*
 * Loads icons as their own mutable copy and tints drawables in place. Both methods accept missing
 * input: a zero resource id or a null drawable leads to null or to no action, never to an
 * exception.
 */
package app.core.graphics;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Icons for image views, toolbar and menu items. An icon is loaded from its drawable resource as
 * a copy of its own, so that tinting it leaves other uses of the resource alone. The second
 * resource of the loaders names the icon (a string resource); a drawable has no place for it, so
 * the views that show the icon set their own content description.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /** The icon of the drawable resource, or null when drawableRes is 0. */
    public static Drawable getIcon(Context context, int drawableRes, int descriptionRes) {
        // Zero means no icon, so callers can pass an unset resource field straight through.
        if (drawableRes == 0) {
            return null;
        }
        Drawable icon = ContextCompat.getDrawable(context, drawableRes);
        // A null from ContextCompat is passed on as null instead of being mutated.
        return icon == null ? null : icon.mutate();
    }

    /** Tints the drawable in the colour. */
    public static void tint(Drawable drawable, int color) {
        // Null is skipped, so a null from getIcon can be tinted without a check.
        if (drawable != null) {
            drawable.setTint(color);
        }
    }
}
