/*
 * Checks the grid menu and how Shell acts on its answer. Each test builds a Shell with a page
 * loaded; open clicks the tab bar's last button and fetches the dialog by Shell.MENU_TAG after
 * idling. A click records resultId and resultFlags on the menu, closes it, and Shell then applies
 * the choice; some tests call onMenuResult directly with an id and flags to skip the menu.
 */
package app.browser.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.browser.inject.FileRepositoryProvider;
import app.browser.share.ViewportScripts;
import app.core.data.settings.AppSettingsHolder;
import app.ui.tabs.TabBarView;
import mark.via.Shell;

@RunWith(RobolectricTestRunner.class)
public class GridMenuDialogTest {

    private Shell shell;
    private AppSettingsHolder settings;

    @Before
    public void setUp() {
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        settings = FileRepositoryProvider.getSettings();
        shell.loadUrl("https://a.test/page");
    }

    /** Opens the menu with the tab bar's menu button, as a user does. */
    private GridMenuDialog open() {
        shell.findViewById(TabBarView.lastButtonId).performClick();
        ShadowLooper.idleMainLooper();
        return (GridMenuDialog) shell.getSupportFragmentManager().findFragmentByTag(Shell.MENU_TAG);
    }

    private View cell(GridMenuDialog menu, int id) {
        // Finds the holder through the item's adapter position; it exists only for cells laid out
        // on the page in view.
        return menu.recyclerView.findViewHolderForAdapterPosition(menu.indexOfItemId(id)).itemView;
    }

    private boolean closed() {
        ShadowLooper.idleMainLooper();
        // Idles first so a pending dismissal has removed the menu fragment.
        return shell.getSupportFragmentManager().findFragmentByTag(Shell.MENU_TAG) == null;
    }

    @Test
    public void menuShowsTheStoredIdsWithTheirStates() {
        // The repeated 1 is dropped, leaving six ids, and desktop mode is on so item 1 shows
        // checked.
        settings.setVisibleMenuIds(new int[]{16, 1, 14, 1, 36, 7, 28});
        settings.setDesktopMode(true);
        GridMenuDialog menu = open();
        assertEquals(2, menu.spanCount);
        // Column-major, padded to a page of two rows: 16 1 14 36 7 over 28 and four blanks.
        int[] ids = {16, 28, 1, 0, 14, 0, 36, 0, 7, 0};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.menuItems.get(i).getId());
        }
        // Item 1 is checked because desktop mode was set on above, and 16 is not because full
        // screen is off.
        assertTrue(menu.findItemById(1).isChecked());
        assertFalse(menu.findItemById(16).isChecked());
        assertTrue(menu.findItemById(14).isEnabled());
        assertTrue(menu.findItemById(28).isChecked());
        assertFalse(menu.findItemById(7).isChecked());
        assertEquals(menu.getString(mark.vib.R.string.str0000), menu.findItemById(7).getTitle());
        assertEquals("AI assistant", menu.findItemById(36).getTitle());
    }

    @Test
    public void clickReportsTheIdWithItsStateAndShellFlipsTheToggle() {
        GridMenuDialog menu = open();
        cell(menu, 16).performClick();
        assertEquals(16, menu.resultId);
        // Item 16 was unchecked, so a plain click reports flags 1, and Shell turns full screen on,
        // both in settings and as the window flag.
        assertEquals(1, menu.resultFlags);
        assertTrue(closed());
        assertTrue(settings.isFullScreen());
        assertTrue((shell.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void longClickReportsFlagTwoAndLeavesTheToggle() {
        settings.setFullScreen(true);
        GridMenuDialog menu = open();
        cell(menu, 16).performLongClick();
        // With full screen already on, the long-click gives 2 | 8 = 10 instead of the 1 seen
        // above, and Shell leaves the setting as it was.
        assertEquals(2 | 8, menu.resultFlags);
        assertTrue(closed());
        assertTrue(settings.isFullScreen());
    }

    @Test
    public void leftButtonReportsExit() {
        GridMenuDialog menu = open();
        menu.leftButton.performClick();
        // The left button reports id 21, after which Shell finishes.
        assertEquals(21, menu.resultId);
        assertTrue(closed());
        assertTrue(shell.isFinishing());
    }

    @Test
    public void closingWithoutAChoiceReportsNothing() {
        GridMenuDialog menu = open();
        menu.rightButton.performClick();
        assertTrue(closed());
        // The right button closes with resultId still 0, and Shell stays open.
        assertEquals(0, menu.resultId);
        assertFalse(shell.isFinishing());
    }

    @Test
    public void moreTurnsThePage() {
        GridMenuDialog menu = open();
        // With no stored ids the menu holds 40 cells.
        assertEquals(40, menu.menuItems.size());
        cell(menu, 9).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, menu.indicator.getCurrentIndex());
        // Item 9 turns to the next page, so cell 10 becomes the first shown; no result is set and
        // the menu stays.
        assertEquals(10, firstShown(menu));
        assertEquals(0, menu.resultId);
        assertFalse(closed());
    }

    /** The first cell shown whole. */
    private static int firstShown(GridMenuDialog menu) {
        return ((GridLayoutManager) menu.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void aFlingTurnsOnePageAndMoreOnTheLastGoesBackToTheFirst() {
        // Three pages of ten, "More" last. A page is five cells a little narrower than the list.
        settings.setVisibleMenuIds(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 9});
        GridMenuDialog menu = open();
        for (int page = 1; page <= 2; page++) {
            menu.recyclerView.fling(5000, 0);
            // Three seconds of looper time let the fling's snap finish; each fling moves exactly
            // one page of ten, to cells 10 and then 20.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(page, menu.indicator.getCurrentIndex());
            assertEquals(10 * page, firstShown(menu));
        }
        // On the last page item 9 wraps back to page 0.
        cell(menu, 9).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, menu.indicator.getCurrentIndex());
        assertEquals(0, firstShown(menu));
    }

    @Test
    public void desktopToggleAppliesTheViewportScript() {
        // Flags 1 turn desktop mode on and inject the viewport script built for
        // Shell.DESKTOP_WIDTH.
        shell.onMenuResult(1, 1);
        assertTrue(settings.isDesktopMode());
        assertEquals(ViewportScripts.buildViewportScript(shell, Shell.DESKTOP_WIDTH),
                shadowOf(shell.webView).getLastEvaluatedJavascript());
        // Adding flag 8 to the same id turns desktop mode back off.
        shell.onMenuResult(1, 1 | 8);
        assertFalse(settings.isDesktopMode());
    }

    @Test
    public void loadedPageChecksItem36OfTheOpenMenu() {
        GridMenuDialog menu = open();
        // Finishing a load checks item 36 in the open menu, and starting another load unchecks it.
        shadowOf(shell.webView).getWebViewClient().onPageFinished(shell.webView, "https://a.test/page");
        assertTrue(menu.findItemById(36).isChecked());
        shadowOf(shell.webView).getWebViewClient().onPageStarted(shell.webView, "https://b.test/", null);
        assertFalse(menu.findItemById(36).isChecked());
    }

    @Test
    public void customiseOpensTheMenuEditor() {
        // Id 0 opens no page in the container.
        shell.onMenuResult(0, 0);
        ShadowLooper.idleMainLooper();
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
        // Id 35 opens MenuEditFragment in the page container.
        shell.onMenuResult(35, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER)
                instanceof MenuEditFragment);
    }
}
