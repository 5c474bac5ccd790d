/*
 * Robolectric tests that open the menu page through the shell and drive it by clicking views found
 * by their text. The first test checks that menu rows push the expected pages. The second test
 * times taps on the toolbar title to show that only a quick run of five toggles the hidden row.
 */
package app.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.browser.account.AccountSettingsFragment;
import app.browser.inject.FileRepositoryProvider;
import lib.ui.kit.toolbar.ToolbarMenu;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    private final Shell shell = Pages.start();

    private MenuFragment openMenu() {
        // Posting this result is what puts the menu page on top; the cast fails if any other page
        // is there.
        shell.onMenuResult(10, 1);
        return (MenuFragment) Pages.top(shell);
    }

    @Test
    public void mainMenuItemOpensTheListWhoseRowsOpenPages() {
        MenuFragment menu = openMenu();
        Pages.click(menu.requireView(), shell.getString(R.string.str02ce));
        assertTrue(Pages.top(shell) instanceof AboutFragment);
        // Pops the about page so the menu is on top again before the second row is clicked.
        shell.getOnBackPressedDispatcher().onBackPressed();
        Pages.click(menu.requireView(), shell.getString(R.string.str02d5));
        assertTrue(Pages.top(shell) instanceof AccountSettingsFragment);
    }

    @Test
    public void fiveQuickTapsOnTheTitleToggleTheHiddenRow() {
        MenuFragment menu = openMenu();
        View title = menu.requireView().findViewById(ToolbarMenu.TITLE_ID);
        String hidden = shell.getString(R.string.str0146);
        for (int i = 0; i < 4; i++) {
            title.performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The 600 ms gap breaks the run, so five taps in all still leave hidden options off.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        title.performClick();
        assertFalse(FileRepositoryProvider.getSettings().getHiddenOptions().isEnabled());
        // The single tap above starts a new run; four more at 100 ms gaps complete five.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            title.performClick();
        }
        // Runs pending main-looper work so the list reflects the toggled setting before the
        // lookup.
        ShadowLooper.idleMainLooper();
        assertNotNull(Pages.find(menu.requireView(), hidden));
        // A second quick run of five turns the setting back off, removing the row.
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertNull(Pages.find(menu.requireView(), hidden));
    }
}
