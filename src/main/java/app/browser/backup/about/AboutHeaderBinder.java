/*
 * Draws an AboutHeader as a centred vertical stack, built in code: a 64 dp icon, then three text
 * views in the order title, summary and text1. bind fills them from the header's fields and hides
 * the build line when there is none. The click and long-click listeners are stored on the binder
 * and attached to the row in each bind.
 */
package app.browser.backup.about;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimensionUtil;

/** Shows an AboutHeader centred: icon, "name version", the line about the app and the build. */
public class AboutHeaderBinder extends ItemBinder<AboutHeader> {

    /**
     * One pair of listeners serves every header row. They are attached only during bind, so
     * setting them after a row is bound takes effect at its next bind.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp padding on all four sides, converted to pixels for the current screen.
        int padding = DimensionUtil.dp(context, 24F);
        header.setPadding(padding, padding, padding, padding);
        header.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int iconSize = DimensionUtil.dp(context, 64F);
        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        header.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        // The loop sets the order of the text views: the name and version first, then the line
        // about the app, then the build.
        for (int id : new int[]{android.R.id.title, android.R.id.summary, android.R.id.text1}) {
            TextView text = new TextView(context);
            text.setId(id);
            text.setGravity(Gravity.CENTER);
            // The title is 18 sp and the other two lines are 14 sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, id == android.R.id.title ? 18 : 14);
            header.addView(text);
        }
        return new ItemHolder(header);
    }

    @Override
    public void bind(ItemHolder holder, AboutHeader item) {
        ((ImageView) holder.findView(android.R.id.icon)).setImageResource(item.iconRes);
        // The name and the version are joined by a single space.
        holder.setText(android.R.id.title, item.appName + " " + item.version);
        holder.setText(android.R.id.summary, item.subtitle);
        holder.setText(android.R.id.text1, item.buildInfo);
        // The build line takes no space when buildInfo is null or empty.
        holder.setVisible(android.R.id.text1, !TextUtils.isEmpty(item.buildInfo));
        // Setting these in every bind means a null listener also clears one left by an earlier
        // bind.
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);
    }
}
