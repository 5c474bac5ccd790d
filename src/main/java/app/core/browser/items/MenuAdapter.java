/*
 * Builds each grid cell in code as an IconTextView sized to a fifth of the list's width, and on
 * every bind copies a MenuItem's title, spoken text, tint, alpha and listeners onto it. Id 0 marks
 * a padding cell, which stays fully opaque but takes no clicks. Callbacks report the holder's
 * adapter position at click time, not the bind-time position, so they stay right after items move.
 */
package app.core.browser.items;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.core.ui.style.AnimUtils;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.view.IconTextView;
import mark.vib.R;

/**
 * The cells of the main menu's grid, five to a page's width: an icon over a title. A checked
 * item's icon takes the accent colour, a disabled item is dimmed, and the empty cells that pad
 * the last page take no clicks.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Cells across one page. */
    public static final int COLUMNS = 5;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Kept by reference, so changes to the list or its items show only once the adapter is
     * notified.
     */
    private final List<MenuItem> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public MenuAdapter(List<MenuItem> items) {
        this.items = items;
    }

    /**
     * Takes effect at each cell's next bind, since listeners are attached in onBindViewHolder.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        IconTextView view = new IconTextView(context);
        RecyclerView.LayoutManager manager = ((RecyclerView) parent).getLayoutManager();
        // The parent must be a RecyclerView whose layout manager is set; a 1080 px wide manager
        // gives 216 px cells, while a width of 0 before layout gives cells of width 0.
        view.setLayoutParams(new RecyclerView.LayoutParams(manager.getWidth() / COLUMNS,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setBackground(DimenUtils.getDrawable(context, R.drawable.draw000e));
        int padding = DimensionUtil.dp(context, 8f);
        view.setPadding(0, padding, 0, padding);
        view.setCompoundDrawablePadding(DimensionUtil.dp(context, 2f));
        float iconSize = DimenUtils.getDimension(context, R.dimen.dimen0031);
        view.setIconSize(iconSize, iconSize);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(context) * 0.8f);
        view.setGravity(Gravity.CENTER);
        view.setLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuItem item = items.get(position);
        IconTextView view = (IconTextView) holder.itemView;
        Context context = view.getContext();
        view.setText(item.getTitle());
        view.setContentDescription(item.getDescription());
        view.setDrawableTint(item.isChecked() ? ThemeColors.getAccentColor(context)
                : ThemeColors.resolve(context, R.attr.attr0022));
        view.setCompoundDrawables(null, item.getIcon(), null, null);
        // Padding cells are created disabled, so id 0 is excepted here; only real disabled items
        // dim to 40%.
        view.setAlpha(item.isEnabled() || item.getId() == 0 ? 1f : 0.4f);
        boolean real = item.getId() != 0;
        // Set or cleared on every bind because holders are reused; otherwise a recycled cell could
        // keep a real item's listener.
        view.setOnClickListener(real && clickListener != null
                ? v -> clickListener.onItemClick(v, holder.getAdapterPosition()) : null);
        view.setOnLongClickListener(real && longClickListener != null
                ? v -> longClickListener.onItemLongClick(v, holder.getAdapterPosition()) : null);
        // setOnClickListener and setOnLongClickListener mark the view clickable even for null, so
        // these lines must follow them to leave padding cells unclickable.
        view.setClickable(real);
        view.setLongClickable(real);
    }
}
