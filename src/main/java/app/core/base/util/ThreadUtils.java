/*
 * Offers two hops: runAsync queues work on one shared background thread, and runOnUi posts work to
 * a fragment's activity, checking again when it runs that the fragment is still attached.
 */
package app.core.base.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, one task after another (so saves keep their order), and hands
 * results back to a fragment's UI thread.
 */
public final class ThreadUtils {

    /**
     * One thread means tasks run strictly in the order given; a daemon thread never keeps the
     * process alive.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "background");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadUtils() {
    }

    public static void runAsync(Runnable task) {
        BACKGROUND.execute(task);
    }

    /**
     * Runs the task on the UI thread of the fragment's activity; nothing runs once the fragment
     * has none, also when it is removed before the task's turn comes.
     */
    public static void runOnUi(Fragment fragment, Runnable task) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Checked when the task runs, not when it is posted, because the fragment can
                // detach in between.
                if (fragment.isAdded()) {
                    task.run();
                }
            });
        }
    }
}
