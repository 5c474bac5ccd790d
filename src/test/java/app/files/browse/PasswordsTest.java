/*
 * Tests the stored-passwords feature through Shell pages: the settings page with its save switch
 * and CSV export and import, the grouped list with search, copy, selection and delete, the entry
 * editor, and the page autofill bridge with its picker and save offers. setUp fills the vault with
 * two entries whose ids join domain and user. DeviceCredentials.answer stubs the device credential
 * check: true lets it pass, false refuses it, and null clears it after each test. Asynchronous
 * work is awaited with waitFor or idle before each assertion, and rows are found by their visible
 * text.
 */
package app.files.browse;

import static mark.via.Pages.find;
import static mark.via.Pages.idle;
import static mark.via.Pages.rows;
import static mark.via.Pages.tap;
import static mark.via.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.backup.BackupSettingsFragment;
import app.browser.inject.FileRepositoryProvider;
import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import lib.ui.kit.util.DimensionUtil;
import mark.via.Pages;
import mark.via.Shell;
import mark.via.stub.DeviceCredentials;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {

    /**
     * The controller is kept so a test can drive pause, stop, start and resume on the same Shell.
     */
    private ActivityController<Shell> controller;
    private Shell shell;
    private FileRepository vault;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        vault = FileRepositoryProvider.getFileRepository();
        add("mail.example", "ann", "secret");
        add("shop.example", "bob", "hunter2");
        // Credential checks pass by default. Individual tests set false to refuse them.
        DeviceCredentials.answer = true;
    }

    @After
    public void tearDown() {
        // Cleared here so the next test doesn't inherit a stubbed answer.
        DeviceCredentials.answer = null;
    }

    private void add(String site, String user, String password) {
        FileItem item = new FileItem();
        // Ids are domain followed by user, for example "shop.examplebob". openEditor and findById
        // rely on this.
        item.setId(site + user);
        item.setDomain(site);
        item.setUser(user);
        item.setPassword(password);
        vault.insert(item);
    }

    private Fragment top() {
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private RecyclerView list() {
        return find(top().getView(), RecyclerView.class);
    }

    private void click(String row) {
        // The row is found by its visible text, and idle() lets the resulting page change settle.
        Pages.row(list(), row).performClick();
        idle();
    }

    /** The general settings page's passwords row opens the passwords page. */
    private ImportExportFragment openSettings() {
        shell.openPage(BackupSettingsFragment.class, null);
        idle();
        click(shell.getString(R.string.str025e));
        return (ImportExportFragment) top();
    }

    private FileBrowseFragment openList() {
        openSettings();
        click(shell.getString(R.string.str0263));
        return (FileBrowseFragment) top();
    }

    @Test
    public void theSwitchOffersToSavePasswordsOrNot() {
        openSettings();
        // The switch starts on, so the first click turns saving off and the second turns it back
        // on.
        click(shell.getString(R.string.str0225));
        assertFalse(FileRepositoryProvider.getSettings().getSettings().isSaveEnabled());
        click(shell.getString(R.string.str0225));
        assertTrue(FileRepositoryProvider.getSettings().getSettings().isSaveEnabled());
    }

    @Test
    public void passwordsGoToAFileAfterTheCheckAndComeBack() throws Exception {
        openSettings();
        File file = File.createTempFile("passwords", ".csv");
        // Commas and quotes in the domain, user and password exercise CSV quoting on export and
        // parsing on import.
        add("a,b.example", "\"quoted\"", "p,w");
        click(shell.getString(R.string.str014d));
        // Export starts an activity for result. The test answers with the temp file's Uri as if a
        // picker had returned it.
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(shell.getString(R.string.str00d3), ShadowToast.getTextOfLatestToast());
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The header row comes first, then the first record, whose domain is quoted because it
        // contains a comma.
        assertTrue(csv, csv.startsWith("name,url,username,password,note\n\"a,b.example\","));

        // Emptying the vault means the import must bring back all three entries on its own.
        for (FileItem item : vault.getAll()) {
            vault.delete(item.getId());
        }
        click(shell.getString(R.string.str01a7));
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> vault.getAll().size() == 3);
        FileItem odd = vault.getAll().get(0);
        // Commas and quotes survive the round trip unchanged.
        assertEquals("a,b.example \"quoted\" p,w", odd.getDomain() + " " + odd.getUser() + " " + odd.getPassword());
    }

    @Test
    public void theExportWaitsForTheCheck() {
        DeviceCredentials.answer = false;
        openSettings();
        click(shell.getString(R.string.str014d));
        // With the check refused, no file picker is launched.
        assertNull(shadowOf(shell).getNextStartedActivityForResult());
    }

    @Test
    public void theListGroupsSearchesAndCopies() throws Exception {
        FileBrowseFragment page = openList();
        // Each domain row is followed by its user row, so two entries give four rows.
        waitFor(() -> rows(list()).size() == 4);
        assertEquals(List.of("mail.example", "ann", "shop.example", "bob"), rows(list()));
        page.searchBox.setText("sho");
        // The real sleep gives a delayed search time to run before the rows are polled.
        Thread.sleep(300);
        // Only the shop.example group matches "sho", which leaves two rows.
        waitFor(() -> rows(list()).size() == 2);

        Pages.row(list(), "bob").performLongClick();
        // The first long-press option copies the user name. The second copies the password
        // asynchronously, hence waitFor, and the page stays on top.
        tap(shell.getString(R.string.str00bf));
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Pages.row(list(), "bob").performLongClick();
        tap(shell.getString(R.string.str00be));
        waitFor(() -> "hunter2".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        assertTrue(top() == page);
    }

    @Test
    public void entriesAreAddedOpenedAndDeleted() {
        FileBrowseFragment page = openList();
        waitFor(() -> rows(page.recyclerView).size() == 4);
        addEntry(page);
        // The new group lands at index 2, between the mail.example pair and shop.example.
        assertEquals("news.example", rows(page.recyclerView).get(2));

        Pages.row(page.recyclerView, "cy").performClick();
        // Opening the row shows the editor with the stored password "pw" once loading finishes.
        waitFor(() -> top() instanceof EditItemFragment
                && "pw".equals(((EditItemFragment) top()).passwordInput.getText().toString()));
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();

        Pages.row(page.recyclerView, "cy").performLongClick();
        // Delete from the long-press menu plus OK takes the list back to four rows.
        tap(shell.getString(R.string.str0013));
        tap(shell.getString(android.R.string.ok));
        waitFor(() -> rows(page.recyclerView).size() == 4);

        // Enter selection, take the second action, then press the button whose text carries the
        // count 2. Confirming with OK deletes both remaining entries.
        find(page.getView(), shell.getString(R.string.str0018)).performClick();
        find(page.getView(), shell.getString(R.string.str02c4)).performClick();
        find(page.getView(), shell.getString(R.string.str00e1, 2)).performClick();
        tap(shell.getString(android.R.string.ok));
        assertTrue(vault.isEmpty());
    }

    @Test
    public void anEntryAddedWhileSelectingEndsTheSelection() {
        FileBrowseFragment page = openList();
        waitFor(() -> rows(page.recyclerView).size() == 4);
        find(page.getView(), shell.getString(R.string.str0018)).performClick();
        Pages.row(page.recyclerView, "bob").performClick();
        addEntry(page);
        // Adding an entry while bob is selected ends selection mode and clears its count to 0.
        assertFalse(page.selection.isActive());
        assertEquals(0, page.selection.getCount());
    }

    /** Adds the site news.example with the user cy through the page's add button and editor. */
    private void addEntry(FileBrowseFragment page) {
        page.getView().findViewById(1).performClick();
        idle();
        // The fields are in order URL, user and password. A full URL is shown as its host,
        // news.example.
        List<android.widget.EditText> fields = Pages.fields(top().getView());
        fields.get(0).setText("https://news.example/login");
        fields.get(1).setText("cy");
        fields.get(2).setText("pw");
        find(top().getView(), shell.getString(R.string.str002e)).performClick();
        // Two new rows, domain and user, bring the count to six.
        waitFor(() -> rows(page.recyclerView).size() == 6);
    }

    private EditItemFragment openEditor(String id) {
        shell.openPage(EditItemFragment.class, EditItemFragment.createArguments(id));
        waitFor(() -> top() instanceof EditItemFragment);
        return (EditItemFragment) top();
    }

    @Test
    public void theEditorAsksBeforeDroppingEditsAndLoadsAnEntryThatExists() {
        // Credentials typed into a blank editor match the existing mail.example/ann entry. Leaving
        // asks first, and the confirmation loads the stored entry with its password "secret".
        EditItemFragment editor = openEditor(null);
        editor.urlInput.setText("mail.example");
        editor.userInput.setText("ann");
        editor.passwordInput.setText("other");
        shell.getOnBackPressedDispatcher().onBackPressed();
        tap(shell.getString(R.string.str002e));
        tap(shell.getString(android.R.string.ok));
        waitFor(() -> "secret".equals(editor.passwordInput.getText().toString()));
        editor.notesInput.setText("note");
        find(editor.getView(), shell.getString(R.string.str002e)).performClick();
        // Saving the notes updates that same entry, so the vault still holds two entries.
        waitFor(() -> "note".equals(vault.findById("mail.exampleann").getNotes()));
        assertEquals(2, vault.getAll().size());
    }

    @Test
    public void theEditorHidesItsSecretsAndAsksAgainAfterLeaving() {
        EditItemFragment editor = openEditor("shop.examplebob");
        int flags = shell.getWindow().getAttributes().flags;
        // The window is marked secure while the editor is shown.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        controller.pause().stop();
        // Coming back with a refused check hides the root layout, and after idle the editor is
        // gone from the page container.
        DeviceCredentials.answer = false;
        controller.start().resume();
        assertEquals(View.GONE, editor.rootLayout.getVisibility());
        idle();
        assertFalse(top() instanceof EditItemFragment);
    }

    @Test
    public void aLoginFormGetsThePasswordPickedForItsSite() throws Exception {
        // Ten unrelated sites make sure the picker filters to the loaded page's site: shop.example
        // shows and a0.example does not.
        for (int i = 0; i < 10; i++) {
            add("a" + i + ".example", "u", "p");
        }
        shell.loadUrl("https://shop.example/login");
        new PasswordAutofill.Bridge(shell).pick();
        idle();
        PageSearchDialog picker = (PageSearchDialog) shell.getSupportFragmentManager().findFragmentByTag("passwords");
        waitFor(() -> picker.initialLoaded);
        RecyclerView results = picker.resultsList;
        results.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 600, 200);
        assertTrue(Pages.find(results, "shop.example") != null);
        assertTrue(Pages.find(results, "a0.example") == null);
        // The dialog height is four fifths of the screen height with integer division, for example
        // 2000 gives 1600.
        assertEquals(DimensionUtil.getScreenHeight(shell) * 4 / 5,
                picker.getDialog().getWindow().getAttributes().height);

        picker.searchInput.setText("mail");
        Thread.sleep(300);
        // Searching "mail" brings in the other site's group, which gives two rows.
        waitFor(() -> rows(results).size() == 2);
        Pages.row(results, "ann").performClick();
        idle();
        String script = shadowOf(shell.webView).getLastEvaluatedJavascript();
        // Picking a row evaluates a script that ends by calling with the quoted user and password.
        assertTrue(script, script.endsWith("(\"ann\",\"secret\")"));
    }

    @Test
    public void withoutAFilePickerTheExportGoesToDownloads() {
        // With activity checks on, starting an unresolved intent fails, so there is no file
        // picker. The export then writes to Download, and the dialog names the file from two
        // strings each followed by "_".
        shadowOf(shell.getApplication()).checkActivities(true);
        openSettings();
        click(shell.getString(R.string.str014d));
        waitFor(() -> Pages.dialog() != null);
        String name = shell.getString(R.string.str006c) + "_" + shell.getString(R.string.str0263) + "_";
        assertTrue(Pages.find(Pages.dialog().getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains("Download/" + name)) != null);
    }

    @Test
    public void aSentLoginFormIsOfferedForSavingAndUpdatesItsEntry() {
        shell.loadUrl("https://shop.example/login");
        // The page's "passwords" JavaScript interface is a Bridge. Saving a known user updates
        // that entry's password, and a new user adds an entry, each after the offer dialog is
        // accepted.
        PasswordAutofill.Bridge page = (PasswordAutofill.Bridge) shadowOf(shell.webView).getJavascriptInterface("passwords");
        page.save("bob", "changed");
        idle();
        Pages.press(R.id.id00c4);
        page.save("carol", "new");
        idle();
        Pages.press(R.id.id00c4);
        List<FileItem> saved = vault.getAll();
        assertEquals(3, saved.size());
        assertEquals("bob", saved.get(1).getUser());
        assertEquals("changed", saved.get(1).getPassword());
        assertEquals("carol", saved.get(2).getUser());
        assertEquals("new", saved.get(2).getPassword());

        // With the passwords page's switch off, nothing is offered.
        openSettings();
        click(shell.getString(R.string.str0225));
        // Clearing the recorded dialogs means Pages.dialog() is non-null only if the save below
        // offers a new one.
        ShadowDialog.reset();
        page.save("dave", "other");
        idle();
        assertNull(Pages.dialog());
    }
}
