/*
 * Defines the list hooks SwipeHelper calls. The defaults select nothing and ignore changes, and
 * let every row take part.
 */
package app.browser.common.swipe;

/**
 * What a {@link SwipeHelper} asks of the list: whether a row is selected, to select or deselect
 * it, and whether it may take part at all.
 */
public abstract class SwipeCallback {

    public boolean isSelected(int position) {
        return false;
    }

    public void setSelected(int position, boolean selected) {
    }

    public boolean canSelect(int position) {
        return true;
    }
}
