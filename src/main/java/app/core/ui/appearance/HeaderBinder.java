/*
 * Builds a vertical, centred header of a picture above one line of text, then fills both from a
 * HeaderItem. createViewHolder gives the two views the platform ids icon and title, and bind uses
 * those ids to find them again. The picture index is clamped into STYLE_PICTURES, while the text
 * lookups use the item's theme and size values unchanged.
 */
package app.core.ui.appearance;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import mark.vib.R;

/**
 * Shows a HeaderItem: the picture of the layout style, and a line naming the style, the size and,
 * when it is shown, the home page entry.
 */
public class HeaderBinder extends ItemBinder<HeaderItem> {

    /** Pictures of the layout styles, in the order of array0008. */
    private static final int[] STYLE_PICTURES = {
            R.drawable.draw005e, R.drawable.draw005c, R.drawable.draw005b, R.drawable.draw005d};

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp of padding on all four sides.
        int padding = DimensionUtil.dp(context, 16F);
        header.setPadding(padding, padding, padding, padding);
        header.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView picture = new ImageView(context);
        picture.setId(android.R.id.icon);
        header.addView(picture, new LinearLayout.LayoutParams(
                DimensionUtil.dp(context, 50F), DimensionUtil.dp(context, 90F)));
        TextView text = new TextView(context);
        text.setId(android.R.id.title);
        text.setGravity(Gravity.CENTER);
        header.addView(text);
        return new ItemHolder(header);
    }

    @Override
    public void bind(ItemHolder holder, HeaderItem item) {
        Context context = holder.getContext();
        // Clamps the theme into 0..3 so any value picks a picture, e.g. theme 7 gives 3 and theme
        // -1 gives 0.
        int theme = Math.max(0, Math.min(item.getTheme(), STYLE_PICTURES.length - 1));
        ((ImageView) holder.findView(android.R.id.icon)).setImageResource(STYLE_PICTURES[theme]);
        // Uses item.getTheme() unclamped, so the style name and the picture can differ for a theme
        // outside 0..3. The parts are joined with " · ", for example "style · size".
        String text = ThemeColors.getArrayItem(context, R.array.array0008, item.getTheme()) + " · "
                + ThemeColors.getArrayItem(context, R.array.array000a, item.getSize());
        // The third part is added only for an active entry; otherwise the line has two parts.
        if (item.isActive()) {
            text += " · " + context.getString(R.string.str012e);
        }
        holder.setText(android.R.id.title, text);
        super.bind(holder, item);
    }
}
