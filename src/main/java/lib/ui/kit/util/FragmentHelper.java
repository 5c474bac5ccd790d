package lib.ui.kit.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.List;

import mark.via.Shell;

/**
 * Opens pages and answers questions about a fragment's state. A page opens above the one that
 * asks for it: it is added to the same fragment manager (so fragment results reach the listeners
 * registered there), into the host's page container, the current page is hidden, and the step
 * goes on the back stack, so that back shows the previous page again (onHiddenChanged(false)).
 */
public final class FragmentHelper {

    /** The activity last seen, for openers that have no fragment to go by. */
    private static WeakReference<FragmentActivity> currentActivity = new WeakReference<>(null);
    private static WeakReference<Application> trackedApplication = new WeakReference<>(null);

    private FragmentHelper() {
    }

    public static void open(Fragment from, Class<?> page) {
        open(from, page, null, null);
    }

    public static void open(Fragment from, Class<?> page, Bundle args) {
        open(from, page, args, null);
    }

    /**
     * Opens the page above {@code from}. A null {@code from} stands for a top-level page: the new
     * page then goes into the activity's own fragment manager, above its top page.
     */
    public static void open(Fragment from, Class<?> page, Bundle args, String tag) {
        FragmentActivity activity = from != null ? from.requireActivity() : currentActivity.get();
        if (activity == null) {
            throw new IllegalStateException("No activity to open " + page.getName() + " in");
        }
        remember(activity);
        FragmentManager manager = from != null
            ? from.getParentFragmentManager() : activity.getSupportFragmentManager();
        int container = containerFor(activity, from);
        Fragment current = from != null ? from : topPage(manager, container);
        FragmentTransaction transaction = manager.beginTransaction()
            .setReorderingAllowed(true)
            .add(container, page.asSubclass(Fragment.class), args, tag);
        if (current != null && current.getId() == container && !current.isHidden()) {
            transaction.hide(current);
        }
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
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (f.isHidden()) {
                return true;
            }
        }
        return false;
    }

    /** The page the user sees in the context's activity, or null when it shows none. */
    public static Fragment findFragment(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) {
            return null;
        }
        FragmentActivity activity = (FragmentActivity) context;
        remember(activity);
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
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
    private static int containerFor(FragmentActivity activity, Fragment from) {
        boolean topLevel = from == null || from.getParentFragment() == null;
        if (topLevel && activity.findViewById(Shell.PAGE_CONTAINER) != null) {
            return Shell.PAGE_CONTAINER;
        }
        if (from != null && from.getId() != 0) {
            return from.getId();
        }
        return android.R.id.content;
    }

    private static Fragment topPage(FragmentManager manager, int container) {
        List<Fragment> fragments = manager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.getId() == container && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** Keeps the current activity, following later activities once one has been seen. */
    private static void remember(FragmentActivity activity) {
        currentActivity = new WeakReference<>(activity);
        Application application = activity.getApplication();
        if (application == trackedApplication.get()) {
            return;
        }
        trackedApplication = new WeakReference<>(application);
        application.registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle state) {
                    onActivityResumed(a);
                }

                @Override
                public void onActivityResumed(Activity a) {
                    if (a instanceof FragmentActivity) {
                        currentActivity = new WeakReference<>((FragmentActivity) a);
                    }
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                }
            });
    }
}
