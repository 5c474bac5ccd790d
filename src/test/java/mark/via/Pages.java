package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import mark.vib.R;

/** Test helpers: start the program, open a page from the main menu, answer its dialogs. */
public final class Pages {

    private Pages() {
    }

    public static Shell start() {
        return Robolectric.buildActivity(Shell.class).setup().get();
    }

    /** Chooses the main-menu item and returns the page it opened. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(Shell shell, int menuId) {
        shell.onMenuResult(menuId, 1);
        idle();
        return (T) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (background work ends on it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the open dialog: R.id.id00c4 confirms, id00c2 and id00c3 the others. */
    public static void press(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Chooses the item with this id in the open menu. */
    public static void choose(int itemId) {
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
        List<EditText> found = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
