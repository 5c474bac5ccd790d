/*
 * Checks that choices made on the settings page end up in AppSettingsHolder. JUnit makes a new
 * instance per test, so each test gets a fresh Shell, with SettingsFragment opened, before it
 * runs. Rows are clicked by their string-resource text, list dialogs are answered by position, and
 * the stored values are read back.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.ui.options.LogoOptionsFragment;
import lib.ui.kit.widget.TintPickerView;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsFragmentTest {

    private final Shell shell = Pages.start();
    private final AppSettingsHolder prefs = FileRepositoryProvider.getSettings();
    /**
     * Must come after shell is built, since the page is opened inside it.
     */
    private final SettingsFragment page = Pages.open(shell, SettingsFragment.class, null);

    /**
     * Resolves the resource in the shell's locale, so the text matches what the page shows.
     */
    private void click(int textRes) {
        Pages.click(page.requireView(), shell.getString(textRes));
    }

    @Test
    public void storesStyleSizeColourAndStatusBar() {
        click(R.string.str03b7);
        Pages.choose(3);
        click(R.string.str03d4);
        Pages.choose(2);
        click(R.string.str0175);
        // The colour picker is the first child of the dialog's id004a container; clicking its cell
        // 2 is what gives the stored theme colour 2 below.
        ViewGroup picker = (ViewGroup) ((ViewGroup) Pages.dialog().findViewById(R.id.id004a)).getChildAt(0);
        assertTrue(picker instanceof TintPickerView);
        picker.getChildAt(2).performClick();
        click(R.string.str00af);
        assertEquals(3, prefs.getLayoutStyle());
        assertEquals(2, prefs.getSize());
        assertEquals(2, prefs.getThemeColor());
        assertTrue(prefs.isStatusBarShown());
        // The same row clicked a second time turns the status bar back off, so this row toggles
        // rather than sets.
        click(R.string.str00af);
        assertFalse(prefs.isStatusBarShown());
    }

    @Test
    public void entryNeedsStyleOneOrTwo() {
        click(R.string.str012e);
        // Position 1 in this row's dialog stores layout style 2 and makes the current entry
        // active.
        Pages.choose(1);
        assertEquals(2, prefs.getLayoutStyle());
        assertTrue(prefs.getCurrentEntry().isActive());
        click(R.string.str03b7);
        Pages.choose(1);
        assertTrue(prefs.getCurrentEntry().isActive());
        click(R.string.str03b7);
        // Position 0 of the style dialog leaves the entry inactive, while position 1 kept it
        // active.
        Pages.choose(0);
        assertFalse(prefs.getCurrentEntry().isActive());
    }

    @Test
    public void logoRowOpensTheLogoOptions() {
        click(R.string.str02ea);
        LogoOptionsFragment logo = (LogoOptionsFragment) Pages.top(shell);
        // The logo page shows the same text as the row that opened it.
        assertTrue(Pages.find(logo.requireView(), shell.getString(R.string.str02ea)) != null);
    }
}
