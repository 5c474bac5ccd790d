/*
 * Renders each MenuItemWrapper as a grid cell with its icon above a two-line title.
 * createViewHolder fixes the look of a cell once, and bind fills in title and icon for the wrapper
 * currently at that position.
 */
package app.browser.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lib.common.ui.item.ItemBinder;

import lib.ui.kit.builder.ViewBuilder;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.view.IconTextView;

import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;

import mark.vib.R;

public class MenuItemDelegate extends ItemBinder<MenuItemWrapper> {

    @Override
    public void bind(ItemHolder holder, MenuItemWrapper item) {
        super.bind(holder, item);
        // the item with id 22 is never shown in the grid
        if (item.getId() == 22) {
            // Only the view is hidden. The wrapper stays in the list and is still saved with the
            // others.
            holder.view.setVisibility(View.GONE);
        } else {
            // Holders are reused, so visibility is reset here in case this one last showed the
            // hidden id.
            holder.view.setVisibility(View.VISIBLE);
            IconTextView titleView = (IconTextView) holder.view;
            titleView.setText(item.getTitle());
            Drawable icon = item.getIcon();
            // The icon goes in the top slot, above the text.
            titleView.setCompoundDrawables(null, icon, null, null);
        }
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        // Fills the width of its grid cell. Height follows the icon and the two text lines.
        IconTextView titleView = new ViewBuilder<>(new IconTextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .background(DimenUtils.getDrawable(context, R.drawable.draw000e))
                .padding(DimensionUtil.dp(context, 15.0F))
                .setMargin(DimensionUtil.dp(context, 5.0F))
                .apply(view -> {
                    view.setCompoundDrawablePadding(DimensionUtil.dp(context, 2.0F));
                    // In pixels, so the returned size is used without scaling.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX,  AnimUtils.getTextSize(context));
                    // Width and height come from the same dimension, so the icon is square.
                    view.setIconSize(DimenUtils.getDimension(context, R.dimen.dimen0031),
                            DimenUtils.getDimension(context, R.dimen.dimen0031));
                    view.setDrawableTint(ThemeColors.resolve(context, R.attr.attr0022));
                    view.setGravity(Gravity.CENTER);
                    // Exactly two lines are reserved so cells share one height, and longer titles
                    // end with an ellipsis.
                    view.setLines(2);
                    view.setMaxLines(2);
                    view.setEllipsize(TextUtils.TruncateAt.END);

                    EditTextStyler.applyStyle(view);
                })
                .build();
        return new ItemHolder(titleView);

    }
}
