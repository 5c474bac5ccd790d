/*
 * Builds the header view in code rather than from a layout. The result is a TextView with dp
 * padding, 14sp bold text and, when the theme defines colorAccent, that colour. Bind sets the
 * title on the holder's root view, which is the TextView itself.
 */
package lib.ui.kit.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds a SectionItem to a small bold header line in the theme's accent colour.
 */
public class SectionBinder extends ItemBinder<SectionItem> {

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        TextView header = new TextView(context);
        header.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Density turns dp into pixels; at density 2.0 the 16dp sides and top become 32px and the
        // 4dp bottom becomes 8px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        header.setPaddingRelative(padding, Math.round(16 * density), padding,
                Math.round(4 * density));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // Without this check, a theme lacking colorAccent would get colour 0, which is fully
        // transparent text; skipping it keeps the default text colour.
        if (colors.hasValue(0)) {
            header.setTextColor(colors.getColor(0, 0));
        }
        // A TypedArray from obtainStyledAttributes must be recycled once read.
        colors.recycle();
        return new ItemHolder(header);
    }

    @Override
    public void bind(ItemHolder holder, SectionItem item) {
        ((TextView) holder.view).setText(item.getTitle());
        super.bind(holder, item);
    }
}
