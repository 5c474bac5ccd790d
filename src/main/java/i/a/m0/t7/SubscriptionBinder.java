/*
 * Fills a list row of a multi-type list from a Subscription: the text and check state are set
 * here, and click handling comes from the ItemBinder base.
 */
package i.a.m0.t7;

import android.content.Context;

import app.files.common.util.TimeUtils;
import app.url.UrlTools;
import d.h.c.c.Subscription;
import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.item.ItemLongClickListener;
import mark.vib.R;

/**
 * Binds a filter subscription to a row: its title (its host while it has none), its filter count
 * and last update (its address before the first one), and a check box that shows whether it is
 * used. A long press counts as handled, so that it does not click the row as well.
 */
public class SubscriptionBinder extends ItemBinder<Subscription> {

    @Override
    public void bind(ItemHolder holder, Subscription item) {
        Context context = holder.getContext();
        String title = item.getTitle();
        holder.setText(ListItemView.TITLE_ID,
                title != null ? title : UrlTools.instance.getHostname(item.getUrl()));
        // A last-update time of 0 means the subscription was never updated. Otherwise the format
        // string gets the filter count and the formatted time as its two arguments.
        holder.setText(ListItemView.SUMMARY_ID, item.getLastUpdate() == 0 ? item.getUrl()
                : context.getString(R.string.str003f, item.getFilterCount(),
                TimeUtils.format(item.getLastUpdate())));
        holder.setVisible(ListItemView.CHECK_ID, true);
        holder.setCheckedState(ListItemView.CHECK_ID, item.isEnabled());
        // The check box takes no clicks itself, so a tap on it reaches the row and its click
        // listener.
        holder.findView(ListItemView.CHECK_ID).setClickable(false);
        // The base class attaches the row's click and long-press listeners here, so this call
        // cannot be dropped.
        super.bind(holder, item);
    }

    @Override
    public void setOnItemLongClickListener(ItemLongClickListener<Subscription> listener) {
        // Wraps the listener so that a long press always reports handled, whatever the wrapped
        // listener does.
        super.setOnItemLongClickListener((view, position, item) -> {
            listener.onItemLongClick(view, position, item);
            return true;
        });
    }
}
