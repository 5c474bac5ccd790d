package app.browser.common.swipe;

/**
 * What a {@link SwipeHelper} asks of the list: whether a row is selected, to select or deselect
 * it, and whether it may take part at all. Each question goes by several names; each name hands
 * on to the next, so a list overrides whichever it uses.
 */
public abstract class SwipeCallback {

    public boolean isSelected(int position) {
        return isChecked(position);
    }

    public boolean isChecked(int position) {
        return isSwipeable(position);
    }

    public boolean isSwipeable(int position) {
        return false;
    }

    public void setSelected(int position, boolean selected) {
        onCheckedChanged(position, selected);
    }

    public void onCheckedChanged(int position, boolean selected) {
        onSwiped(position, selected);
    }

    public void onSwiped(int position, boolean selected) {
    }

    public boolean canSelect(int position) {
        return isSelectable(position);
    }

    public boolean isSelectable(int position) {
        return isSwipeEnabled(position);
    }

    public boolean isSwipeEnabled(int position) {
        return true;
    }
}
