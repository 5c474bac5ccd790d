/*
 * Turns a View.OnClickListener into one hook: onClick hands the clicked view to onClicked, which
 * subclasses override.
 */
package lib.ui.kit.click;

import android.view.View;

/**
 * Click listener whose subclasses override one hook: {@link #onClick} calls {@link #onClicked}.
 */
public abstract class ClickCallback implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        onClicked(view);
    }

    /**
     * Empty by default, so a click does nothing until a subclass overrides this.
     */
    public void onClicked(View view) {
    }
}
