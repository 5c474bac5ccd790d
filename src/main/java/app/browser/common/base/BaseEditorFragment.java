/*
 * Builds an editor page from a subclass's content view placed under the toolbar, and can wrap that
 * page in a swipe-back frame that closes it when dragged away.
 */
package app.browser.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import support.ui.kit.layout.SwipeBackActivity;

/**
 * A page with the toolbar above a content view that the subclass makes.
 */
public abstract class BaseEditorFragment extends BaseFragment {

    /** The page's frame while it is draggable (see setupDragBehavior), else null. */
    protected SwipeBackActivity swipeBack;
    /**
     * The page without the swipe-back frame; setupDragBehavior reads it to build the frame.
     */
    private View page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = onCreateContentView(inflater, container);
        // createPage sets the toolbar field, so setupToolbar can only run after it.
        View root = createPage(inflater.getContext(), content);
        setupToolbar(toolbar);
        page = root;
        // Cleared on every new view so that a frame from an earlier view is never returned.
        swipeBack = null;
        if (isDraggable()) {
            setupDragBehavior();
        }
        // When the page is draggable, the frame holding it becomes the fragment's view.
        return swipeBack != null ? swipeBack : root;
    }

    /**
     * The default content is an empty frame.
     */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return new FrameLayout(inflater.getContext());
    }

    /** Whether the page may be dragged away; see {@link #setupDragBehavior()}. */
    public boolean isDraggable() {
        return false;
    }

    /**
     * Puts the page into a swipe-back frame: dragged sideways from its start edge past the
     * threshold, the page leaves (its step is taken off the back stack).
     */
    public void setupDragBehavior() {
        swipeBack = new SwipeBackActivity(page.getContext());
        swipeBack.attachContent(page);
        swipeBack.setListener(new SwipeBackActivity.Listener() {
            @Override
            public boolean canSwipe(int direction) {
                return true;
            }

            @Override
            public void onSwipe(int direction, float value) {
                // A value of 1 means a full swipe. A back-stack change after the state is saved
                // throws IllegalStateException, so the page stays open in that case.
                if (value >= 1f && isAdded() && !isStateSaved()) {
                    getParentFragmentManager().popBackStack();
                }
            }

            @Override
            public void onEdgeTouch(int direction) {
            }
        });
    }
}
