/*
 * A ScrollView built in code that tints its edge effect with the colour from
 * ThemeColors.getAccentColor.
 */
package d.h.a.d;

import android.content.Context;
import android.os.Build;
import android.widget.ScrollView;

import lib.ui.kit.util.ThemeColors;

/** A ScrollView whose edge glow takes the theme's accent colour. */
public class ThemedScrollView extends ScrollView {

    public ThemedScrollView(Context context) {
        super(context);
        // setEdgeEffectColor exists from API 29 on; older versions keep the default glow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setEdgeEffectColor(ThemeColors.getAccentColor(context));
        }
    }
}
