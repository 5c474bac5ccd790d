/*
 * Makes the shared page layout, a toolbar above a content view, and uses it as a full page or as a
 * dialog. createPage builds the layout and sets toolbar, and createListView puts a RecyclerView
 * with an empty-list text into that content before handing the toolbar to setupToolbar.
 * onViewCreated gives a page without a background an opaque colour, and setEmpty switches between
 * the list and its empty text. A subclass overrides getDialogStyle, setupToolbar or onCreateView
 * to change this.
 */
package app.browser.common.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.kit.toolbar.ToolbarMenu;
import mark.vib.R;

/**
 * Base of the app's pages and dialogs. Added to a container it is a page; shown with show() it is
 * a dialog. By default the page is a toolbar above {@link #recyclerView}; the toolbar is handed to
 * {@link #setupToolbar} once it exists.
 */
public abstract class BaseFragment extends DialogFragment {

    /**
     * Set only by createListView, and null for pages that build other content.
     */
    protected RecyclerView recyclerView;
    /**
     * Set by every createPage call, so it refers to the most recently built page.
     */
    protected ToolbarMenu toolbar;
    /**
     * Null until createListView runs, which is why setEmpty checks for it.
     */
    protected TextView emptyView;

    /** A dialog theme for show(); 0 keeps the default. */
    public int getDialogStyle() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is made. The current theme is passed
        // along unchanged.
        if (getDialogStyle() != 0) {
            setStyle(getDialogStyle(), getTheme());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createListView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A page covers what lies below it and takes the touches that fall on it.
        if (!getShowsDialog() && view.getBackground() == null) {
            view.setBackgroundColor(pageBackground(view.getContext()));
            view.setClickable(true);
        }
    }

    // The default page: toolbar, list and an empty-list text.

    protected View createListView(Context context) {
        FrameLayout content = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        content.addView(recyclerView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText(R.string.str0125);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        content.addView(emptyView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This order matters: createPage sets the toolbar field that setupToolbar receives on the
        // next line.
        LinearLayout root = createPage(context, content);
        setupToolbar(toolbar);
        return root;
    }

    /** A page: the toolbar above content, on the window's background. */
    protected LinearLayout createPage(Context context, View content) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Keeps touches on empty parts of the page from reaching views below it.
        root.setClickable(true);
        root.setBackgroundColor(pageBackground(context));
        toolbar = createToolbar(context);
        root.addView(toolbar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(content, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** The theme's window background colour, so that a page covers what lies below it. */
    protected static int pageBackground(Context context) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(
            new int[]{android.R.attr.colorBackground});
        // Opaque white is the fallback when the theme lacks the attribute. The array is recycled
        // right away because it is a pooled resource.
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** A toolbar whose navigation button goes back. */
    protected ToolbarMenu createToolbar(Context context) {
        ToolbarMenu menu = new ToolbarMenu(context);
        menu.setNavigation(context.getDrawable(R.drawable.draw0022),
            context.getString(R.string.str020d), v -> requireActivity().onBackPressed());
        return menu;
    }

    /** Called with the page's toolbar once it exists, for the page to fill. */
    public void setupToolbar(ToolbarMenu toolbar) {
    }

    /** Shows the empty-list text in place of the list when empty is true. */
    public void setEmpty(boolean empty) {
        // Does nothing before createListView has run.
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
