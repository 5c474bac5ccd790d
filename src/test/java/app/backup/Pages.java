/*
 * Drives a Robolectric-built Shell the way a user would and reads back what it shows. open asks
 * Shell for a page and returns whatever fragment sits in Shell.PAGE_CONTAINER once the main looper
 * has idled. find and field search a view tree depth-first, and click builds on find. dialog and
 * choose act on the latest dialog Robolectric recorded, so they only make sense after a step that
 * showed one.
 */
package app.backup;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mark.via.Shell;
import mark.vib.R;

/** Opens pages in Shell the way the program does, and acts on their rows and dialogs. */
public final class Pages {

    private Pages() {
    }

    public static Shell start() {
        return Robolectric.buildActivity(Shell.class).setup().get();
    }

    /**
     * The cast to T is erased, so if Shell puts some other page on top, the ClassCastException
     * surfaces at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(Shell shell, Class<T> page, Bundle args) {
        shell.openPage(page, args);
        return (T) top(shell);
    }

    /** The page on top, once the pending steps have run. */
    public static Fragment top(Shell shell) {
        // Idling runs the pending fragment transaction first; without it the container still holds
        // the previous page, or nothing.
        ShadowLooper.idleMainLooper();
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    /** The first text field in the view. */
    public static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Pre-order walk: a leaf that is not an EditText ends with no iterations and null, so the
        // first field in document order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static TextView find(View view, String text) {
        // Matches the whole text exactly and only on views that are shown, so hidden copies of the
        // same label are passed over.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row (or button) that shows the text. */
    public static void click(View root, String text) {
        ShadowLooper.idleMainLooper();
        View view = find(root, text);
        assertNotNull("no " + text, view);
        // A label rarely holds the listener itself, so this climbs to the row or button that does;
        // some ancestor must have one, as the loop has no other stop.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idles again so a dialog or page change caused by the click is in place for the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the entry at the position of the open dialog's list. */
    public static void choose(int position) {
        ListView list = dialog().findViewById(R.id.id0081);
        // Builds the row from the adapter and reports its position and id, which is what the
        // list's item-click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }
}
