/*
 * Adds pages as fragments over the page the user is on, and answers whether a fragment is top
 * level, gone or hidden, and which page an activity shows. Every open overload ends in add, which
 * is given a manager, a container id and the fragment to hide. The page is named only by its
 * class, so the manager creates it with the given arguments. findFragment gets the activity from a
 * context through DisplayState.
 */
package lib.ui.kit.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import lib.ui.common.util.DisplayState;
import mark.via.Shell;

/**
 * Opens pages and answers questions about a fragment's state. A page opens above the one that
 * asks for it: it is added to the same fragment manager (so fragment results reach the listeners
 * registered there), into the host's page container, the current page is hidden, and the step
 * goes on the back stack, so that back shows the previous page again (onHiddenChanged(false)).
 */
public final class FragmentHelper {

    private FragmentHelper() {
    }

    public static void open(Fragment from, Class<?> page) {
        open(from, page, null, null);
    }

    public static void open(Fragment from, Class<?> page, Bundle args) {
        open(from, page, args, null);
    }

    /** Opens the page above {@code from}. */
    public static void open(Fragment from, Class<?> page, Bundle args, String tag) {
        // Uses the opener's own manager, so the new page becomes a sibling of from. containerFor
        // picks the view it goes into, and from is the fragment hidden when it sits in that
        // container.
        add(from.getParentFragmentManager(), containerFor(from), from, page, args, tag);
    }

    /** Opens a top-level page: into the activity's page container, above its top page. */
    public static void open(FragmentActivity activity, Class<?> page, Bundle args) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The fragment now in the page container is the one hidden. On an empty activity this is
        // null, and the page is only added.
        add(manager, Shell.PAGE_CONTAINER, manager.findFragmentById(Shell.PAGE_CONTAINER), page,
            args, null);
    }

    private static void add(FragmentManager manager, int container, Fragment current,
                            Class<?> page, Bundle args, String tag) {
        // Reordering lets the manager handle the add and the hide as one step. asSubclass throws
        // ClassCastException when page is not a Fragment class, before any transaction is
        // committed.
        FragmentTransaction transaction = manager.beginTransaction()
            .setReorderingAllowed(true)
            .add(container, page.asSubclass(Fragment.class), args, tag);
        // Only a visible fragment in the same container is hidden. A fragment in another container
        // is not covered by the new page, so hiding it would blank it, and an already hidden one
        // needs nothing.
        if (current != null && current.getId() == container && !current.isHidden()) {
            transaction.hide(current);
        }
        // The tag names both the fragment and its back stack entry, and null leaves both unnamed.
        // commit runs later and throws IllegalStateException once the activity's state has been
        // saved.
        transaction.addToBackStack(tag).commit();
    }

    public static void openWithArgs(Fragment from, Class<?> page, Bundle args) {
        open(from, page, args, null);
    }

    public static void openFragment(Fragment from, Class<?> page) {
        open(from, page, null, null);
    }

    public static void show(Fragment from, Class<?> page, Bundle args) {
        open(from, page, args, null);
    }

    /** Whether nothing lies below the fragment in its manager, so there is no page to go back to. */
    public static boolean isTopLevel(Fragment fragment) {
        // Counts the entries of the manager the fragment lives in, not of its child manager. Each
        // open adds one entry, so a page that was never opened through open sees 0.
        return fragment.getParentFragmentManager().getBackStackEntryCount() == 0;
    }

    /** Whether the fragment has left (or is leaving) its activity. */
    public static boolean isInvalid(Fragment fragment) {
        return !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached();
    }

    /** Whether the fragment is gone or hidden (itself or through a parent). */
    public static boolean isInactive(Fragment fragment) {
        if (isInvalid(fragment)) {
            return true;
        }
        // Walks up the parent chain, because a child of a hidden parent is not shown even while
        // its own isHidden is false.
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (f.isHidden()) {
                return true;
            }
        }
        return false;
    }

    /** The page the user sees in the context's activity, or null when it shows none. */
    public static Fragment findFragment(Context context) {
        Activity activity = DisplayState.activityOf(context);
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager()
            .getFragments();
        // Goes from the last fragment back to the first, so the most recently added visible one
        // wins. A fragment without a view is skipped.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.isAdded() && !fragment.isHidden() && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The host's page container for a top-level opener; otherwise the container the opener
     * itself sits in.
     */
    private static int containerFor(Fragment from) {
        // requireActivity throws when from is not attached. A nested fragment never uses the page
        // container, even when the activity has one.
        if (from.getParentFragment() == null
                && from.requireActivity().findViewById(Shell.PAGE_CONTAINER) != null) {
            return Shell.PAGE_CONTAINER;
        }
        // getId is the container id of a fragment added to a view and 0 for one added without a
        // container. In that case the activity's content view is used.
        return from.getId() != 0 ? from.getId() : android.R.id.content;
    }
}
