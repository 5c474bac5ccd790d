/*
 * A page that hosts AccountFragment as a child fragment inside a FrameLayout created in
 * onCreateContentView, and sets its own toolbar title. The child is added once, in onViewCreated.
 */
package app.browser.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.backup.AccountFragment;
import app.browser.common.base.BaseEditorFragment;
import app.browser.common.util.ToolbarUtils;
import lib.ui.kit.toolbar.ToolbarMenu;
import mark.vib.R;

/** The account page (settings row "Account"): its title above the rows of AccountFragment. */
public class AccountSettingsFragment extends BaseEditorFragment {

    /**
     * Generated once per process when the class loads, so every instance uses the same id and the
     * child fragment can be found again after the view is recreated.
     */
    private static final int CONTENT_ID = View.generateViewId();

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(CONTENT_ID);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the state is restored, the fragment manager brings the child back itself. This
        // check keeps a second AccountFragment from being added on top of it.
        if (getChildFragmentManager().findFragmentById(CONTENT_ID) == null) {
            // commitNow adds the child straight away instead of queuing it.
            getChildFragmentManager().beginTransaction()
                    .add(CONTENT_ID, AccountFragment.class, null).commitNow();
        }
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        ToolbarUtils.setTitle(toolbar, R.string.str02d5);
    }
}
