/*
 * Exercises the option pages end to end under Robolectric on a tall h1600dp screen. A Shell
 * activity from Pages.start hosts each page opened through Pages.open; helpers click rows by their
 * label text, set slider values directly and pick dialog choices. Assertions read both the live
 * HomePageStore from FileRepositoryProvider and a freshly built HomePageStore(shell), so a value
 * must survive beyond the live instance. Reopening a page checks that stored values are shown
 * again.
 */
package app.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.backup.Pages;
import app.backup.TextEditFragment;
import app.browser.inject.FileRepositoryProvider;
import app.main.ui.options.list.items.OptionItem;
import app.main.ui.options.list.items.ValueItem;
import app.main.ui.settings.HomePageBuilder;
import app.main.ui.settings.HomePageStore;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OptionsPagesTest {

    /**
     * Shared by every test in the instance: the store is the one the pages write to, while tests
     * build new HomePageStore(shell) objects to read state afresh.
     */
    private final Shell shell = Pages.start();
    private final HomePageStore store = FileRepositoryProvider.getHomePageStore();

    private <T extends BaseOptionsFragment> T open(Class<T> page) {
        // Every page is opened with the same withTitle("Options") arguments.
        return Pages.open(shell, page, BaseOptionsFragment.withTitle("Options"));
    }

    private void click(BaseOptionsFragment page, int textRes) {
        Pages.click(page.requireView(), shell.getString(textRes));
    }

    /** Sets a slider row to the value, as letting its seek bar go there does. */
    private void slide(BaseOptionsFragment page, int id, int value) {
        // Scans all adapter rows; every item must be an OptionItem or the cast throws. Each row
        // whose getType equals id gets the value and then a reported click, and all matching rows
        // are updated, not just the first.
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            OptionItem item = (OptionItem) page.adapter.getItems().get(i);
            if (item.getType() == id) {
                ((ValueItem) item).setValue(value);
                page.onOptionClicked(item, i);
            }
        }
    }

    @Test
    public void listTogglesAreStoredAndShownAgain() {
        ListOptionsFragment list = open(ListOptionsFragment.class);
        click(list, R.string.str02b3);
        click(list, R.string.str02be);
        // One click on each row leaves both stored flags false.
        assertFalse(store.getListSettings().isShowTitle());
        assertFalse(store.getListSettings().isShowSubtitle());
        ListOptionsFragment again = open(ListOptionsFragment.class);
        // A newly opened page finds the str02b4 label, which differs from the str02b3 row clicked,
        // showing the toggled state is displayed again.
        assertTrue(Pages.find(again.requireView(), shell.getString(R.string.str02b4)) != null);
    }

    @Test
    public void customTextComesBackFromTheEditor() {
        ListOptionsFragment list = open(ListOptionsFragment.class);
        click(list, R.string.str00c6);
        TextEditFragment editor = (TextEditFragment) Pages.top(shell);
        editor.editText.setText("Hello");
        Pages.click(editor.requireView(), shell.getString(R.string.str002e));
        // Saving in the editor writes the text to the live store and to storage, read back through
        // a new HomePageStore, then pops the editor so the list page is on top again.
        assertEquals("Hello", store.getState().getText());
        assertEquals("Hello", new HomePageStore(shell).getState().getText());
        assertTrue(Pages.top(shell) == list);
    }

    @Test
    public void effectsAndLogoSizesAreStoredUnderWhatTheyShow() {
        SliderOptionsFragment effects = open(SliderOptionsFragment.class);
        // Slider rows are addressed by item type: 4 on the effects page, 2 and 3 on the logo page.
        slide(effects, 4, 5);
        click(effects, R.string.str02b7);
        assertEquals(5, store.getSliderSettings().getRadius());
        assertTrue(store.getSliderSettings().isEnabled());
        LogoOptionsFragment logo = open(LogoOptionsFragment.class);
        slide(logo, 2, 50);
        slide(logo, 3, 10);
        assertEquals(50, store.getImageSettings().getWidth());
        // Setting 50 on row 2 and 10 on row 3 leaves width 50 and height 0, so the 10 is not
        // expected to land in the height.
        assertEquals(0, store.getImageSettings().getHeight());
        LogoOptionsFragment again = open(LogoOptionsFragment.class);
        // The reopened page must show the width as "50px".
        assertTrue(Pages.find(again.requireView(), "50px") != null);
    }

    @Test
    public void textLogoFontStyleCycles() {
        LogoOptionsFragment logo = open(LogoOptionsFragment.class);
        click(logo, R.string.str02ea);
        // Choice 2 becomes stored type 2 once text is entered in the id004a field and the id00c4
        // view is clicked.
        Pages.choose(2);
        Pages.field(Pages.dialog().findViewById(R.id.id004a)).setText("Hi");
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        assertEquals(2, store.getState().getType());
        String bold = shell.getString(R.string.str0082);
        String italic = shell.getString(R.string.str01bf);
        // Each click on the str0171 row advances the style through bold, italic and both; a fourth
        // click returns to neither, checked through the stored flags.
        for (String expected : new String[]{bold, italic, bold + " " + italic}) {
            click(logo, R.string.str0171);
            assertTrue(expected, Pages.find(logo.requireView(), expected) != null);
        }
        click(logo, R.string.str0171);
        assertFalse(store.getImageSettings().isBold() || store.getImageSettings().isItalic());
    }

    @Test
    public void pickedImageBecomesTheStoredLogoUntilTheListIsReset() throws Exception {
        File picture = File.createTempFile("logo", ".png");
        // An empty temporary .png file is enough, since only its uri is handed back as the pick
        // result.
        new FileOutputStream(picture).close();
        LogoOptionsFragment logo = open(LogoOptionsFragment.class);
        click(logo, R.string.str02ea);
        Pages.choose(1);
        // Choice 1 starts an activity for result; its intent is answered with RESULT_OK and the
        // file uri as if an image had been picked.
        Intent pick = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Polls rather than asserting at once: up to 100 rounds 20 ms apart, about 2 s, draining
        // the main looper each round until the type turns 1.
        for (int i = 0; i < 100 && store.getState().getType() != 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, new HomePageStore(shell).getState().getType());
        assertTrue(new HomePageStore(shell).getState().getHtml().contains("logo.png"));
        // Picking an image sets the stored width to 80, while the reset below brings back 72.
        assertEquals(80, store.getImageSettings().getWidth());

        ListOptionsFragment list = open(ListOptionsFragment.class);
        click(list, R.string.str0156);
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        // Confirming the str0156 dialog returns the type to 0 and the width to 72.
        assertEquals(0, store.getState().getType());
        assertEquals(72, store.getImageSettings().getWidth());
    }

    @Test
    public void resetDeletesTheLogoAloneAndClearShowsAndKeepsTheDefaults() throws Exception {
        File logo = HomePageBuilder.getLogoFile(shell);
        // Both files sit in the logo's directory, so the reset must delete the logo file while
        // leaving user_scripts.json beside it.
        File scripts = new File(logo.getParentFile(), "user_scripts.json");
        new FileOutputStream(logo).close();
        new FileOutputStream(scripts).close();
        ListOptionsFragment list = open(ListOptionsFragment.class);
        click(list, R.string.str02b3);
        // Text is set on the store and applied directly, so the reset must clear persisted text,
        // seen as null in a fresh store.
        store.getState().setText("Hello");
        store.apply();
        click(list, R.string.str0156);
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        assertNull(new HomePageStore(shell).getState().getText());
        assertFalse(logo.exists());
        assertTrue(scripts.exists());
        // The reset keeps the toggled title flag false; only the str00cc dialog restores it, and
        // the later str02be click changes the subtitle alone.
        assertFalse(store.getListSettings().isShowTitle());
        click(list, R.string.str00cc);
        Pages.dialog().findViewById(R.id.id00c4).performClick();
        assertTrue(store.getListSettings().isShowTitle());
        click(list, R.string.str02be);
        assertTrue(store.getListSettings().isShowTitle());
        assertFalse(store.getListSettings().isShowSubtitle());
    }

    @Test
    public void blankHtmlAndDefaultLogos() {
        LogoOptionsFragment logo = open(LogoOptionsFragment.class);
        click(logo, R.string.str02ea);
        Pages.choose(4);
        assertEquals(4, new HomePageStore(shell).getState().getType());
        click(logo, R.string.str02ea);
        Pages.choose(3);
        // Choice 3 opens the text editor, whose saved content becomes the stored html.
        TextEditFragment editor = (TextEditFragment) Pages.top(shell);
        editor.editText.setText("<b>Hi</b>");
        Pages.click(editor.requireView(), shell.getString(R.string.str002e));
        assertEquals("<b>Hi</b>", new HomePageStore(shell).getState().getHtml());
        click(logo, R.string.str02ea);
        // Choice 0 sets type 0 and also brings back width 72 and opacity 100.
        Pages.choose(0);
        assertEquals(0, new HomePageStore(shell).getState().getType());
        assertEquals(72, store.getImageSettings().getWidth());
        assertEquals(100, store.getImageSettings().getOpacity());
    }
}
