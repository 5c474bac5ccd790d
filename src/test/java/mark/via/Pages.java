/*
 * Static helpers that tests use to drive Shell under Robolectric: starting it, running the main
 * looper, and finding and pressing things in pages and in the latest dialog. Searches walk the
 * view tree depth-first and return the first match, so the order of children decides ties. The
 * dialog helpers always act on ShadowDialog's latest dialog, and every action idles the main
 * looper afterwards so the next step sees its effects. Row lookup lays a list out first, because a
 * RecyclerView has child views only for the rows it has laid out.
 */
package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import mark.vib.R;

/** Test helpers: start the program, open a page from the main menu, answer its dialogs. */
public final class Pages {

    private Pages() {
    }

    public static Shell start() {
        // setup runs create, start, resume and makes the window visible, so the returned Shell is
        // ready to load.
        return Robolectric.buildActivity(Shell.class).setup().get();
    }

    /** Chooses the main-menu item and returns the page it opened. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(Shell shell, int menuId) {
        // The page is read only after idling, because the menu choice commits its fragment through
        // the looper; the unchecked cast fails at the caller's assignment if the page is of
        // another type.
        shell.onMenuResult(menuId, 1);
        idle();
        return (T) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (background work ends on it). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, 30 seconds from now, because the awaited work may run
        // on other threads.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs posted main-thread work, then sleeps 5 ms to give background threads
            // time to post theirs.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A request as the renderer hands it to the web view's client. */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // isRedirect is always false, and the method is always GET with no headers, so requests
        // differ only in address, frame and gesture.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the open dialog: R.id.id00c4 confirms, id00c2 and id00c3 the others. */
    public static void press(int buttonId) {
        // Throws NullPointerException if the open dialog has no view with this id.
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Chooses the item with this id in the open menu. */
    public static void choose(int itemId) {
        // Items are matched by adapter id, not position, and the child at the matching index is
        // passed as the clicked view.
        ListView list = dialog().findViewById(R.id.id0081);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                list.performItemClick(list.getChildAt(i), i, itemId);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The text fields of the open dialog, in order. */
    public static List<EditText> fields() {
        return fields(dialog().getWindow().getDecorView());
    }

    /** The text fields in the view, in order. */
    public static List<EditText> fields(View view) {
        // The order is depth-first, with children in index order, so it follows the order of the
        // tree.
        List<EditText> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        // An EditText is collected without its inside being searched.
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Taps the item or button with this text in the open dialog. */
    public static void tap(String label) {
        View root = dialog().getWindow().getDecorView();
        // The tree is laid out before it is searched, so its list and buttons are in their shown
        // state.
        layout(root);
        AdapterView<?> list = find(root, AdapterView.class);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // Each item view is built fresh from the adapter, so items beyond the laid-out
            // children are found too; the fresh view is the one passed to performItemClick.
            View item = list.getAdapter().getView(i, null, list);
            if (find(item, label) != null) {
                list.performItemClick(item, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // With no matching list item, the first view showing the label is clicked; this throws
        // NullPointerException if there is none.
        find(root, label).performClick();
        idle();
    }

    /** The first view in the tree that shows this text. */
    public static View find(View view, String text) {
        // The text must match exactly after toString, with no trimming or case folding.
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        // type::isInstance also matches subclasses, so the first view of the type or any subtype
        // is returned.
        return (T) find(view, type::isInstance);
    }

    public static View find(View view, Predicate<View> match) {
        // The view is tested before its children, so a match at the root wins.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lays the view out at phone width and tall enough that lists make all their rows. */
    public static void layout(View view) {
        view.requestLayout();
        // The width is exactly 1080 px and the height may grow to 5000 px; layout then uses the
        // measured height, so a tall list makes a child for every row up to that height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The titles of the rows a list shows (the row's only text, or its title). */
    public static List<String> rows(RecyclerView list) {
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with a view of id android.R.id.title is read from that view; any other row is
            // read as a TextView itself, which throws ClassCastException if it is some other view.
            TextView title = row.findViewById(android.R.id.title);
            titles.add(((TextView) (title != null ? title : row)).getText().toString());
        }
        return titles;
    }

    /** The row of a list that shows this title. */
    public static View row(RecyclerView list, String title) {
        // indexOf gives -1 for a missing title, and getChildAt(-1) returns null, so a missing row
        // comes back as null.
        return list.getChildAt(rows(list).indexOf(title));
    }
}
