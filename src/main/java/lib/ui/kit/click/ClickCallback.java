package lib.ui.kit.click;

import android.view.View;

/**
 * Click listener whose subclasses override one hook: {@link #onClick} calls
 * {@link #onSingleClick}, which calls {@link #onClicked}, which calls {@link #onViewClick}.
 */
public abstract class ClickCallback implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        onSingleClick(view);
    }

    public void onSingleClick(View view) {
        onClicked(view);
    }

    public void onClicked(View view) {
        onViewClick(view);
    }

    public void onViewClick(View view) {
    }
}
