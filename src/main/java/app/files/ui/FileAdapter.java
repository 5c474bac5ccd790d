package app.files.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import d.h.d.e.e.FileEntry;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.ThemeColors;
import mark.vib.R;

/**
 * The rows of the downloads page: name, state (progress, size or error) and, for an unfinished
 * download, a button that starts, pauses or resumes it; in selection mode a check box. It shows
 * the list it is given (the page's list, kept in step by the page).
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public interface OnItemActionListener {
        void onItemAction(View view, FileEntry item);
    }

    /** Whether the row is selected. */
    public interface SelectableChecker {
        boolean isSelected(int position, FileEntry item);
    }

    private final List<FileEntry> items;
    private boolean selectionMode;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private OnItemActionListener actionListener;
    private SelectableChecker selectableChecker;

    public FileAdapter(List<FileEntry> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public FileEntry getItem(int position) {
        return items.get(position);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    public void setSelectableChecker(SelectableChecker checker) {
        selectableChecker = checker;
    }

    // Notices from the page.

    public void notifyAllChanged() {
        notifyDataSetChanged();
    }

    public void refresh(int position) {
        notifyItemChanged(position);
    }

    /** Rebinds the rows from start up to, not including, end. */
    public void refreshRange(int start, int end) {
        notifyItemRangeChanged(start, end - start);
    }

    public void notifyInserted(int position) {
        notifyItemInserted(position);
    }

    public void notifyRemoved(int position) {
        notifyItemRemoved(position);
    }

    /** Rebinds the row; a position outside the list is ignored. */
    public void notifyChanged(int position, Object payload) {
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position, payload);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(parent.getContext());
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(v, position);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            return longClickListener != null && position != RecyclerView.NO_POSITION
                && longClickListener.onItemLongClick(v, position);
        });
        holder.action.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (actionListener != null && position != RecyclerView.NO_POSITION) {
                actionListener.onItemAction(v, items.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileEntry item = items.get(position);
        Context context = holder.itemView.getContext();
        holder.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(selectionMode && selectableChecker != null && selectableChecker.isSelected(position, item));
        holder.title.setText(item.getName());
        holder.subtitle.setText(describe(context, item));
        boolean record = !(item instanceof MediaEntry) && !(item instanceof ExternalEntry);
        int status = item.getStatus();
        holder.action.setVisibility(record && !selectionMode && status != FileEntry.STATUS_DONE ? View.VISIBLE : View.GONE);
        holder.action.setText(status == FileEntry.STATUS_RUNNING ? R.string.download_pause
            : status == FileEntry.STATUS_PENDING ? R.string.str0016 : R.string.download_resume);
    }

    /** The row's second line: the state, how much is written and the size. */
    static String describe(Context context, FileEntry item) {
        String written = Formatter.formatShortFileSize(context, item.getCurrent())
            + (item.getSize() >= 0 ? " / " + Formatter.formatShortFileSize(context, item.getSize()) : "");
        switch (item.getStatus()) {
            case FileEntry.STATUS_RUNNING:
                return item.getSize() > 0 ? item.getCurrent() * 100 / item.getSize() + "% · " + written : written;
            case FileEntry.STATUS_PAUSED:
                return context.getString(R.string.download_paused) + " · " + written;
            case FileEntry.STATUS_PENDING:
                return context.getString(R.string.download_waiting);
            case FileEntry.STATUS_FAILED:
                return context.getString(R.string.download_failed, item.getMessage());
            default:
                return Formatter.formatShortFileSize(context, Math.max(item.getSize(), 0));
        }
    }

    /** One row. */
    public static class Holder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView title;
        final TextView subtitle;
        final TextView action;

        Holder(Context context) {
            super(new ListItemView(context));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            check = itemView.findViewById(ListItemView.CHECK_ID);
            check.setClickable(false);
            check.setFocusable(false);
            title = itemView.findViewById(ListItemView.TITLE_ID);
            title.setTextColor(ThemeColors.getTitleColor(context));
            subtitle = itemView.findViewById(ListItemView.SUMMARY_ID);
            subtitle.setTextColor(ThemeColors.resolve(context, R.attr.attr0027));
            action = new TextView(context);
            int padding = DimensionUtil.dp(context, 16);
            action.setPadding(padding, padding / 2, 0, padding / 2);
            action.setTextColor(ThemeColors.getAccentColor(context));
            ((ViewGroup) itemView).addView(action);
        }
    }
}
