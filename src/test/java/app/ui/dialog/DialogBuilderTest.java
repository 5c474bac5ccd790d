/*
 * Drives DialogBuilder under Robolectric: each test builds a dialog on a freshly set-up
 * FragmentActivity, shows it, works its content views through contentOf and findViewById, and
 * checks visibility, window gravity and what reaches the callbacks. Callbacks write into the calls
 * list or the result field, and JUnit makes a new test instance per method, so neither carries
 * over between tests. The list helper lays the ListView out before rows are clicked, and hasText
 * walks the view tree for the progress message.
 */
package app.ui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {

    /**
     * Built and taken through its lifecycle with setup() before every test, so each dialog
     * attaches to a live activity.
     */
    private FragmentActivity activity;
    /**
     * Ordered record of what listeners received (adapter ids, positions or button tags), compared
     * against Arrays.asList.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Last Result handed to a neutral-button callback; it stays null until one fires, which the
     * required-checkbox test relies on.
     */
    private DialogBuilder.Result result;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Finds a view by id inside the content view that DialogBuilder.contentOf returns for the
     * builder.
     */
    private View view(DialogBuilder builder, int id) {
        return DialogBuilder.contentOf(builder).findViewById(id);
    }

    private ListView list(DialogBuilder builder) {
        ListView list = (ListView) view(builder, R.id.id0081);
        // measure(0, 0) passes UNSPECIFIED specs; measuring and laying out in a 500 by 1000 box
        // gives the list real child views so adapter rows and item clicks behave as on screen.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        return list;
    }

    private void click(ListView list, int position) {
        // Builds the row from the adapter and passes it with its position and adapter id, as a
        // touch on that row would; the ListItem test depends on the id coming from getItemId.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    private void neutral(DialogBuilder builder) {
        // Clicks the view that, in these tests, runs the callback given to
        // setNeutralButtonWithResult.
        view(builder, R.id.id00c4).performClick();
    }

    @Test
    public void centredDialogShowsTitleContentAndReportsTheCheckbox() {
        DialogBuilder builder = DialogBuilder.create(activity).setTitle("Title")
                .setContent("Body").setMessage("Remember", false)
                .setNeutralButtonWithResult("OK", (v, r) -> result = r);
        builder.show();
        assertTrue(builder.isShowing());
        // A plain show() is expected to centre the window, unlike showAnchored below.
        assertEquals(Gravity.CENTER, builder.dialog.getWindow().getAttributes().gravity);
        assertEquals("Title", ((TextView) view(builder, R.id.id00e4)).getText().toString());
        assertEquals("Body", ((TextView) view(builder, R.id.id00d8)).getText().toString());
        // Ticks the checkbox that setMessage added unticked, so the Result built on the neutral
        // click reports checked.
        view(builder, R.id.id007e).performClick();
        neutral(builder);
        assertTrue(result.checked);
        // The neutral button is expected to dismiss the dialog after reporting its Result.
        assertFalse(builder.isShowing());
    }

    @Test
    public void requiredCheckboxHoldsTheNeutralButtonUntilTicked() {
        DialogBuilder builder = DialogBuilder.create(activity).setMessage("I agree", false)
                .setCheckRequired(true).setNeutralButtonWithResult("OK", (v, r) -> result = r);
        builder.show();
        // With setCheckRequired and the box still unticked, the click must neither call back nor
        // close: result stays null and the dialog stays up.
        neutral(builder);
        assertNull(result);
        assertTrue(builder.isShowing());
        view(builder, R.id.id007e).performClick();
        neutral(builder);
        assertTrue(result.checked);
    }

    @Test
    public void popupAtAViewOpensBesideIt() {
        DialogBuilder builder = DialogBuilder.create(activity).setItems(new String[]{"a"}, null);
        View anchor = activity.findViewById(android.R.id.content);
        builder.showAnchored(anchor);
        assertTrue(builder.isShowing());
        int gravity = builder.dialog.getWindow().getAttributes().gravity;
        // Only the horizontal bits are compared, so any vertical gravity combined with LEFT does
        // not affect the check.
        assertEquals(Gravity.LEFT, gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void listReportsTheItemIdAndCloses() {
        DialogBuilder builder = DialogBuilder.create(activity).setListItems(Arrays.asList(
                new DialogBuilder.ListItem(7, "seven"), new DialogBuilder.ListItem(3, "three")),
                (parent, v, position, id) -> calls.add(id));
        builder.show();
        ListView list = list(builder);
        assertEquals("three", ((TextView) list.getAdapter().getView(1, null, list)).getText()
                .toString());
        click(list, 1);
        // Row 1 carries ListItem id 3, so the listener receives 3L as its id argument rather than
        // the position 1.
        assertEquals(Arrays.asList(3L), calls);
        assertFalse(builder.isShowing());
        // updateListItems is expected to return true even after the dialog closed and with an
        // empty list.
        assertTrue(builder.updateListItems(new ArrayList<>()));
    }

    @Test
    public void singleChoiceGivesTheChosenRowInTheResult() {
        DialogBuilder builder = DialogBuilder.create(activity)
                .setSingleChoiceItems(new String[]{"a", "b", "c"}, 0)
                .setNeutralButtonWithResult("OK", (v, r) -> result = r);
        builder.show();
        // Choosing row 2 with no listener keeps the dialog open; the choice only comes out through
        // Result.selected as {2}, replacing the initial 0.
        click(list(builder), 2);
        assertTrue(builder.isShowing());
        neutral(builder);
        assertArrayEquals(new int[]{2}, result.selected);
    }

    @Test
    public void singleChoiceWithListenerReportsAndCloses() {
        DialogBuilder builder = DialogBuilder.create(activity).setSingleChoiceItems(
                new String[]{"a", "b"}, 0, (parent, v, position, id) -> calls.add(position));
        builder.show();
        click(list(builder), 1);
        assertEquals(Arrays.asList(1), calls);
        assertFalse(builder.isShowing());
    }

    @Test
    public void multiChoiceTogglesRowsAndStaysOpen() {
        DialogBuilder builder = DialogBuilder.create(activity)
                .setMultiChoiceItems(new String[]{"a", "b", "c"}, new int[]{0})
                .setNeutralButtonWithResult("OK", (v, r) -> result = r);
        builder.show();
        ListView list = list(builder);
        // Starting from {0}: clicking 0 unticks it, 2 and 1 tick those rows, and selected comes
        // back in position order {1, 2}, not click order {2, 1}.
        click(list, 0);
        click(list, 2);
        click(list, 1);
        assertTrue(builder.isShowing());
        neutral(builder);
        assertArrayEquals(new int[]{1, 2}, result.selected);
    }

    @Test
    public void editFieldsComeBackInOrder() {
        DialogBuilder builder = DialogBuilder.create(activity)
                .addEditText(5, "one", "first", 1).addEditText("two", "second", 3)
                .setNeutralButtonWithResult("OK", (v, r) -> result = r);
        builder.show();
        EditText first = builder.findEditText(5);
        first.setText("changed");
        neutral(builder);
        assertArrayEquals(new String[]{"changed", "two"}, result.edits);
    }

    @Test
    public void positiveAndNegativeButtonsCallBackAndClose() {
        DialogBuilder builder = DialogBuilder.create(activity)
                .setPositiveButton("Yes", v -> calls.add("yes"))
                .setNegativeButton("No", v -> calls.add("no"));
        builder.show();
        // The id00c3 view fires the negative listener and id00c2 the positive one; the builder is
        // shown again after closing so both can be tried.
        view(builder, R.id.id00c3).performClick();
        assertEquals(Arrays.asList("no"), calls);
        assertFalse(builder.isShowing());
        builder.show();
        view(builder, R.id.id00c2).performClick();
        assertEquals(Arrays.asList("no", "yes"), calls);
    }

    @Test
    public void progressDialogShowsItsMessage() {
        DialogBuilder builder = DialogBuilder.create(activity).setProgressMessage("Loading");
        builder.show();
        // Drains the main looper so work posted by show() has run before the content is searched.
        ShadowLooper.idleMainLooper();
        assertTrue(builder.isShowing());
        // The content view's toString is the failure message, showing which tree was searched.
        assertTrue(String.valueOf(DialogBuilder.contentOf(builder)), hasText(
                DialogBuilder.contentOf(builder), "Loading"));
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView whose text equals the given string; Buttons are
        // skipped because Button extends TextView and a button label would otherwise match.
        if (view instanceof TextView && !(view instanceof Button)) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
