/*
 * Turns a copied list of dialog items into text rows built in code, reusing any TextView the list
 * hands back. Each row's padding, text size, colour and gravity are reset on every bind, because a
 * recycled row may carry another position's settings. The two setters and setItems refresh the
 * list at once.
 */
package app.ui.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.ui.style.AnimUtils;
import lib.ui.kit.util.DimensionUtil;

/** The rows of a plain dialog list; an item's id is its {@link DialogBuilder.ListItem#id}. */
public class ItemListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * A copy owned here, so later changes to the caller's list do not show.
     */
    private final List<DialogBuilder.ListItem> items = new ArrayList<>();
    private boolean withBottomMargin;
    private boolean centerText;

    public ItemListAdapter(Context context, List<DialogBuilder.ListItem> items) {
        this.context = context;
        this.items.addAll(items);
    }

    /** Leaves room below the last row, as when a message or buttons follow the list. */
    public void setWithBottomMargin(boolean withBottomMargin) {
        this.withBottomMargin = withBottomMargin;
        notifyDataSetChanged();
    }

    public void setCenterText(boolean centerText) {
        this.centerText = centerText;
        notifyDataSetChanged();
    }

    public void setItems(List<DialogBuilder.ListItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DialogBuilder.ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's own id, not its position, is what click listeners receive as the id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int horizontal = DimensionUtil.dp(context, 24f);
        int vertical = DimensionUtil.dp(context, 14f);
        // Only the last row gets the extra 8dp, giving 14dp of padding on top and 22dp below.
        int bottom = withBottomMargin && position == items.size() - 1
                ? vertical + DimensionUtil.dp(context, 8f) : vertical;
        row.setPadding(horizontal, vertical, horizontal, bottom);
        // getTextSize's value is used as pixels, hence COMPLEX_UNIT_PX.
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(context));
        row.setTextColor(AnimUtils.getTextColor(context));
        row.setGravity(centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
        row.setText(items.get(position).label);
        return row;
    }
}
