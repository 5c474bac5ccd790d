/*
 * DiffUtil callback that compares two lists with equals(). DiffUtil first asks for both sizes,
 * then pairs positions through areItemsTheSame, and calls areContentsTheSame only for pairs that
 * match.
 */
package lib.common.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * DiffUtil callback between the list an adapter shows and the list replacing it. Items are the
 * same, and have the same contents, when they are equal; subclasses refine either rule.
 */
public class ListDiffCallback extends DiffUtil.Callback {

    /**
     * Kept as given, not copied; neither list may change while DiffUtil runs, or the positions it
     * was given stop matching.
     */
    protected final List<?> oldList;
    protected final List<?> newList;

    public ListDiffCallback(List<?> oldList, List<?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Null-safe: two null entries count as the same item.
        return Objects.equals(oldList.get(oldPosition), newList.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // This is the same test as the one for identity, so a matched pair is never reported as
        // changed unless a subclass overrides this.
        return Objects.equals(oldList.get(oldPosition), newList.get(newPosition));
    }
}
