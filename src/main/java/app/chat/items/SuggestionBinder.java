/*
 * Shows a Suggestion on the same chip view that AttachmentBinder builds. A chosen template gets a
 * check-mark prefix and bold type. Both are set on every bind, so a reused chip never keeps the
 * look of the row it showed before.
 */
package app.chat.items;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;

/** Binds a suggested template to a chip with its title; the chosen one is bold and marked. */
public class SuggestionBinder extends ItemBinder<Suggestion> {

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        return AttachmentBinder.chip(context);
    }

    @Override
    public void bind(ItemHolder holder, Suggestion item) {
        TextView chip = (TextView) holder.view;
        chip.setText(item.isSelected() ? "✓ " + item.getOption().getTitle()
                : item.getOption().getTitle());
        chip.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        super.bind(holder, item);
    }
}
