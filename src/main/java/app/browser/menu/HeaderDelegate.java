/*
 * Renders HeaderItem entries as centered, full-width text rows. createViewHolder builds one styled
 * TextView per holder and bind only replaces its text, so the cast in bind holds only for holders
 * made here.
 */
package app.browser.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.builder.ViewBuilder;

import app.core.ui.style.EditTextStyler;

import mark.vib.R;

public class HeaderDelegate extends ItemBinder<HeaderItem> {

    @Override
    public void bind(ItemHolder holder, HeaderItem item) {
        ((TextView)holder.view).setText(item.getTitle());
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        // Full-width row. The 16dp margin is converted to pixels for the screen density before the
        // builder applies it.
        TextView textView =  new ViewBuilder<>(new TextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setMargin(DimensionUtil.dp(context, 16.0F))
                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(new ViewBuilder.ViewInit<TextView>() {
                    @Override
                    public void init(TextView textView) {
                        textView.setTextColor(ThemeColors.resolve(context, R.attr.attr0027));
                        // In pixels, so the dimension resource value is used without
                        // scaling. This call sets the size a second time, after the 16dip given to
                        // the builder.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.getDimension(context, R.dimen.dimen0022));
                        // Centers the title across the full row width set by MATCH_PARENT.
                        textView.setGravity(Gravity.CENTER);

                        // Runs last, so the shared style is applied after color, size and gravity.
                        EditTextStyler.applyStyle(textView);
                    }
                })

                .build();
        return new ItemHolder(textView);
    }
}
