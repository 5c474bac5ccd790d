/*
 * Robolectric tests that run the menu editor page and the menu-selection page inside a live Shell
 * activity, and check what each one writes back to the settings holder. setUp starts Shell and
 * seeds the visible and hidden menu ids before any page opens, so every test starts from the same
 * rows. The helpers open the editor through the shell's menu-result call, search the view tree for
 * the list or a labelled control, and confirm the reset dialog. Each interaction is followed by
 * idling the main looper so that posted work and fragment transactions finish before the
 * assertions run.
 */
package app.browser.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class MenuEditorsTest {

    /**
     * Kept so a test can pause the activity, which is what makes the editor save its order in the
     * first test.
     */
    private ActivityController<Shell> controller;
    private Shell shell;
    private AppSettingsHolder settings;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        settings = FileRepositoryProvider.getSettings();
        // The editor shows a header row (reported as 0 by ids) before the visible group and again
        // before the hidden group, so these seeds give 0, 10, 1, 2, 0, 3, ...
        settings.setVisibleMenuIds(new int[]{10, 1, 2});
        settings.setHiddenMenuIds(new int[]{3});
    }

    private MenuEditFragment openEditor() {
        // The editor is reached through the same result call that the shell's menu uses. Idling
        // lets the fragment transaction commit before the container is queried.
        shell.onMenuResult(35, 1);
        ShadowLooper.idleMainLooper();
        return (MenuEditFragment) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    /** The ids of the editor's rows, 0 for a header. */
    private static List<Integer> ids(MenuEditFragment editor) {
        List<Integer> ids = new ArrayList<>();
        for (Object item : editor.items) {
            ids.add(item instanceof MenuItemWrapper ? ((MenuItemWrapper) item).getId() : 0);
        }
        // Only the first seven rows are compared, so the assertions do not depend on how many
        // further hidden items follow. For example, the seeded state gives header, 10, 1, 2,
        // header, 3, 4.
        return ids.subList(0, 7);
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view in the page that is a RecyclerView, or that shows the text when one is given. */
    private static View find(View view, String text) {
        // A null text means "find the first RecyclerView". Otherwise a view matches on its content
        // description or, for a TextView, on its text. The search is depth-first in pre-order and
        // returns the first match.
        if (text == null ? view instanceof RecyclerView
                : text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static RecyclerView list(Fragment page) {
        return (RecyclerView) find(page.getView(), null);
    }

    private void confirmReset(View page) {
        // The reset control is found by its label, and the confirmation dialog's positive button
        // by its id. Idling afterwards lets the list rebuild.
        find(page, shell.getString(R.string.str002d)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.id00c4).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editorTogglesItemsAcrossTheHeaderButKeepsTen() {
        MenuEditFragment editor = openEditor();
        RecyclerView list = list(editor);
        // Seeded layout: header, visible 10, 1, 2, header, hidden 3, 4.
        assertEquals(List.of(0, 10, 1, 2, 0, 3, 4), ids(editor));
        // Row 2 holds id 1. Tapping it moves the item across the header to the top of the hidden
        // group.
        row(list, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(0, 10, 2, 0, 1, 3, 4), ids(editor));
        // Tapping id 10 leaves the rows unchanged, so id 10 cannot be hidden.
        row(list, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(0, 10, 2, 0, 1, 3, 4), ids(editor));
        // Pausing the activity is what persists the edit. Visible becomes {10, 2} and id 1 leads
        // the hidden list.
        controller.pause();
        assertArrayEquals(new int[]{10, 2}, settings.getVisibleMenuIds());
        assertEquals(1, settings.getHiddenMenuIds()[0]);
    }

    @Test
    public void dragAcrossTheHeaderChangesVisibility() throws Exception {
        MenuEditFragment editor = openEditor();
        RecyclerView list = list(editor);
        // The touch helper is registered as the list's first item decoration. Its callback is
        // private, so it is read through the mCallback field to call onMove and onMoved directly.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder ten = list.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder three = list.findViewHolderForAdapterPosition(5);
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(4);
        // onMove refuses a drop onto either header row (positions 4 and 0) and accepts dropping id
        // 3 onto id 2 at position 3.
        assertFalse(callback.onMove(list, ten, header));
        assertFalse(callback.onMove(list, three, list.findViewHolderForAdapterPosition(0)));
        assertTrue(callback.onMove(list, three, list.findViewHolderForAdapterPosition(3)));
        // Moving from 5 to 3 puts id 3 above id 2. This crosses the header into the visible group:
        // 0, 10, 1, 3, 2, 0, 4.
        callback.onMoved(list, three, 5, list.findViewHolderForAdapterPosition(3), 3, 0, 0);
        assertEquals(List.of(0, 10, 1, 3, 2, 0, 4), ids(editor));
        // saveMenus is called directly here instead of pausing the activity.
        editor.saveMenus();
        assertArrayEquals(new int[]{10, 1, 3, 2}, settings.getVisibleMenuIds());
    }

    @Test
    public void editorResetShowsEveryItem() {
        MenuEditFragment editor = openEditor();
        confirmReset(editor.getView());
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), ids(editor));
        // After the reset, all 39 ids are visible. The first seven rows are the header followed by
        // ids 1 to 6.
        assertEquals(39, settings.getVisibleMenuIds().length);
    }

    @Test
    public void secondMenuStoresTheSwitchedOffIdsAndResets() {
        // The toolbar ids hold the items that are switched off, so {2} leaves item 2 unchecked and
        // item 0 checked.
        settings.setToolbarIds(new int[]{2});
        shell.openPage(MenuSelectFragment.class, null);
        ShadowLooper.idleMainLooper();
        MenuSelectFragment page = (MenuSelectFragment)
                shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
        assertTrue(page.items.get(0).isChecked());
        assertFalse(page.items.get(2).isChecked());
        row(list(page), 0).performClick();
        assertFalse(page.items.get(0).isChecked());
        // Switching row 0 off appends 0 after the stored 2, which keeps the order in which items
        // were switched off.
        assertArrayEquals(new int[]{2, 0}, settings.getToolbarIds());
        confirmReset(page.getView());
        assertTrue(page.items.get(0).isChecked() && page.items.get(2).isChecked());
        // The reset clears the stored list and checks every item again.
        assertArrayEquals(new int[0], settings.getToolbarIds());
    }
}
