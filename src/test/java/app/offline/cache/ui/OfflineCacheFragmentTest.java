/*
 * Tests the saved-pages page over the offline folder. save writes files with chosen modification
 * times, and openPage opens the page through the main menu. The tests then drive rows, long-press
 * menus, the search box, the action bar and the system file picker. They assert on the adapter,
 * the folder and the started intents. RxJava's computation scheduler runs inline during each test
 * so the search debounce happens in step, and the ArchivingWebView shadow makes saving the current
 * page produce a file.
 */
package app.offline.cache.ui;

import static mark.via.Pages.choose;
import static mark.via.Pages.idle;
import static mark.via.Pages.open;
import static mark.via.Pages.press;
import static mark.via.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.offline.data.model.OfflineFolder;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.offline.pdf.PdfViewerFragment;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheFragmentTest {

    private ActivityController<Shell> controller;
    private Shell shell;
    private File folder;
    private OfflineCacheFragment page;

    @Before
    public void setUp() {
        // The search box's debounce runs at once, so its first (empty) query cannot land in the
        // middle of a test and end a selection.
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        // The folder OfflineFolder.dir gives for this activity is where save writes and what the
        // page lists.
        folder = OfflineFolder.dir(shell);
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        // RxJavaPlugins is global, so the trampoline hook must be removed or it would carry into
        // later tests.
        RxJavaPlugins.reset();
    }

    /** A saved file of the offline folder, saved minutesAgo minutes ago. */
    private File save(String name, int minutesAgo) throws IOException {
        File file = new File(folder, name);
        // Each file holds its own name, which the export tests read back as contents.
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        // The long literal keeps the product from overflowing int; 90 minutes puts the time
        // 5,400,000 ms before now.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }

    /** Opens the saved pages from the main menu and waits for the rows. */
    private void openPage(int rows) {
        page = open(shell, 13);
        // Both counts must match so that row(i) finds a laid-out holder.
        waitFor(() -> page.adapter.getItemCount() == rows && page.recyclerView.getChildCount() == rows);
    }

    private String title(int position) {
        // Titles are file names without the extension, for example "Older" for Older.mht.
        return page.adapter.getItem(position).getTitle();
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    private void menu(int position, int itemId) {
        // A long click opens the row menu, and idle shows it so choose can pick the item.
        row(position).performLongClick();
        idle();
        choose(itemId);
    }

    private void search(String text, int rows) {
        page.searchBox.setText(text);
        // Also requires every shown title to contain the text, so the wait ends only once the
        // filter applied, not when an old list happens to have the same size; an empty text
        // matches every title.
        waitFor(() -> page.adapter.getItemCount() == rows && page.recyclerView.getChildCount() == rows
            && page.adapter.getItems().stream().allMatch(i -> i.getTitle().contains(text)));
    }

    private void bar(int id) {
        page.actionBar.findViewById(id).performClick();
        idle();
    }

    private Intent deliverPick(String name, File destination) {
        // Takes the file-save request the page started, checks its suggested name, and answers it
        // with a file URI as the chosen destination.
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(name, picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        return picker;
    }

    @Test
    public void listsSavedPagesNewestFirst() throws IOException {
        save("Older.mht", 90);
        save("Newest.mht", 1);
        save("Manual.pdf", 30);
        // notes.txt is not listed, because only the .mht and .pdf files make rows; four files give
        // three rows ordered 1, 30 and 90 minutes old.
        save("notes.txt", 0);
        openPage(3);
        assertEquals("Newest", title(0));
        assertEquals("Manual", title(1));
        assertEquals("Older", title(2));
        assertEquals(View.GONE, page.emptyView.getVisibility());
        assertTrue(page.sections.sectionAt(0).hasHeader());
    }

    @Test
    public void searchShowsMatchingTitles() throws IOException {
        save("Alpha.mht", 2);
        save("Beta.mht", 1);
        openPage(2);
        search("lph", 1);
        assertEquals(1, page.adapter.getItemCount());
        assertEquals("Alpha", title(0));
    }

    @Test
    public void queryIsKeptFor180Seconds() throws IOException {
        save("Alpha.mht", 2);
        save("Beta.mht", 1);
        openPage(2);
        search("Beta", 1);
        // Pausing, popping the page and opening it again restores the query typed before.
        controller.pause().resume();
        shell.getSupportFragmentManager().popBackStackImmediate();
        page = open(shell, 13);
        assertEquals("Beta", page.searchBox.getText().toString());
        controller.pause().resume();
        shell.getSupportFragmentManager().popBackStackImmediate();
        // 181 seconds is just past the 180-second limit, so the reopened page starts with an empty
        // box.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        page = open(shell, 13);
        assertEquals("", page.searchBox.getText().toString());
    }

    @Test
    public void openingShowsPagesInTheBrowserAndPdfsInTheViewer() throws IOException {
        File pdf = save("Manual.pdf", 2);
        save("Page.mht", 1);
        openPage(2);
        // Row 0 is Page.mht, saved a minute ago; this menu item starts an intent carrying a mode
        // extra.
        menu(0, 5);
        Intent background = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, background.getIntExtra("mode", -1));
        // A plain click on a web archive starts an intent whose data is the file's path.
        row(0).performClick();
        Intent current = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(current.getDataString().endsWith("/Page.mht"));
        // Row 1 is the pdf; this menu item opens it in PdfViewerFragment with its absolute path.
        menu(1, 1);
        PdfViewerFragment viewer = (PdfViewerFragment) shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
        assertEquals(pdf.getAbsolutePath(), viewer.requireArguments().getString("pdfPath"));
        // Delivering the row's intent back makes its data the current tab and closes the pdf
        // viewer's container fragment.
        controller.newIntent(current);
        idle();
        assertEquals(current.getDataString(), shell.tabs.get(shell.currentTab));
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
    }

    @Test
    public void openWithOffersThePdfToOtherApps() throws IOException {
        save("Manual.pdf", 1);
        openPage(1);
        menu(0, 2);
        // The chooser wraps the ACTION_VIEW intent offered to other apps.
        Intent view = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void shareSendsTheFile() throws IOException {
        save("Page.mht", 1);
        openPage(1);
        menu(0, 7);
        Intent send = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Page.mht", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void exportCopiesOnePageToTheChosenFile() throws IOException {
        save("Page.mht", 1);
        openPage(1);
        menu(0, 3);
        File destination = new File(shell.getCacheDir(), "out.mht");
        deliverPick("Page.mht", destination);
        // The copy runs in the background, and its finishing toast marks when the destination is
        // complete.
        waitFor(() -> shell.getString(R.string.str014f).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Page.mht", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportOfSeveralWritesAZip() throws IOException {
        save("One.mht", 2);
        save("Two.pdf", 1);
        openPage(2);
        bar(R.id.id00b0);
        row(0).performClick();
        row(1).performClick();
        bar(R.id.id00b1);
        File destination = new File(shell.getCacheDir(), "pages.zip");
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        // For several pages the suggested name begins with str0031 and an underscore, and the
        // output is a zip.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith(shell.getString(R.string.str0031) + "_"));
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        waitFor(() -> shell.getString(R.string.str014f).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is dropped once the export ends.
        assertNull(page.progressDialog);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(destination))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each entry is named after its file and holds that file's contents, which save made equal
        // to the name.
        assertEquals(Map.of("One.mht", "One.mht", "Two.pdf", "Two.pdf"), entries);
    }

    @Test
    public void deleteRemovesThePageAndItsFile() throws IOException {
        File file = save("Page.mht", 1);
        openPage(1);
        menu(0, 4);
        // Deletion has finished right after the confirmation, so the asserts need no wait.
        press(R.id.id00c2);
        assertFalse(file.exists());
        assertEquals(0, page.adapter.getItemCount());
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
    }

    @Test
    public void selectedPagesAreDeleted() throws IOException {
        File a = save("A.mht", 1);
        File b = save("B.mht", 2);
        File c = save("C.mht", 3);
        openPage(3);
        bar(R.id.id00b0);
        row(0).performClick();
        // A is newest at row 0 and C oldest at row 2, so B is the one left.
        row(2).performClick();
        bar(R.id.id00af);
        press(R.id.id00c2);
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        assertEquals("B", title(0));
        assertFalse(page.selection.isActive());
    }

    @Test
    public void searchThenDeleteKeepsTheOtherRows() throws IOException {
        File alpha = save("Alpha.mht", 3);
        File alpine = save("Alpine.mht", 2);
        save("Beta.mht", 1);
        openPage(3);
        // Alpine, at 2 minutes, sorts above Alpha at 3 minutes, so row 1 of the filtered list is
        // Alpha.
        search("Alp", 2);
        assertEquals("Alpine", title(0));
        menu(1, 4);
        press(R.id.id00c2);
        assertFalse(alpha.exists());
        assertTrue(alpine.exists());
        // Clearing the query shows the remaining Beta and Alpine, so removing Alpha from the
        // filtered list dropped no other row.
        search("", 2);
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("Beta", title(0));
        assertEquals("Alpine", title(1));
    }

    @Test
    public void backEndsSelectionThenClearsTheQueryThenLeaves() throws IOException {
        save("Alpha.mht", 1);
        openPage(1);
        search("Al", 1);
        bar(R.id.id00b0);
        // Each back press undoes one layer: first the selection, then the query, then the page
        // itself.
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(page.selection.isActive());
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("", page.searchBox.getText().toString());
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER));
    }

    @Test
    @Config(shadows = ArchivingWebView.class)
    public void savingThePageWritesItIntoTheOfflineFolder() {
        shell.loadUrl("https://a.test/page");
        // The menu result saves the current page through WebView.saveWebArchive, which the shadow
        // below handles.
        shell.onMenuResult(12, 1);
        openPage(1);
        // Named after the page's title, which the renderer stand-in gives as its address.
        assertEquals("https_a.test_page", title(0));
        assertTrue(new File(folder, "https_a.test_page.mht").isFile());
        assertEquals(shell.getString(R.string.str014c, new File(folder, "https_a.test_page.mht").getPath()),
                ShadowToast.getTextOfLatestToast());
    }

    /** A web view that archives its (empty) page, as the renderer does. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        /**
         * Writes a one-line MIME header to the requested path, ignoring autoname, and reports that
         * path to the callback as a finished save.
         */
        @Implementation
        protected void saveWebArchive(String filename, boolean autoname, ValueCallback<String> callback)
                throws IOException {
            Files.write(new File(filename).toPath(), "MIME-Version: 1.0".getBytes(StandardCharsets.UTF_8));
            callback.onReceiveValue(filename);
        }
    }
}
