/*
 * Exercises the bookmark screen against a real BookmarkRepository. setUp clears the cached screen
 * state, builds Shell through a controller that is kept so started activities can be fed back as
 * new intents, and seeds a folder News holding Paper plus a top-level Home. Tests open
 * BookmarkFragment, act on rows, the action bar and menus, then compare the row titles shown and
 * the repository. Folders are listed before bookmarks, each newest first: News, Home to begin
 * with.
 */
package app.bookmarks.ui;

import static mark.via.Pages.dialog;
import static mark.via.Pages.find;
import static mark.via.Pages.idle;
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
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.browser.common.util.FolderLinks;
import app.browser.inject.FileRepositoryProvider;
import app.browser.sheet.BookmarkEditSheet;
import app.main.data.bookmarks.BookmarkRepository;
import kit.base.ui.cache.StateCache;
import lib.core.ui.list.ListItemView;
import mark.via.Pages;
import mark.via.Shell;
import mark.vib.R;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {

    private ActivityController<Shell> controller;
    private Shell shell;
    private BookmarkRepository store;
    private String news;

    @Before
    public void setUp() {
        // Runs before the Shell is built so no folder or search saved by an earlier test in the
        // process is restored; the reopening test relies on this.
        StateCache.store().remove("BOOKMARK_CACHE");
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        store = FileRepositoryProvider.getBookmarks();
        // addFolder returns the new folder's id; an empty parent id is the top level.
        news = store.addFolder("News", "");
        store.addBookmark("Paper", "https://paper.example/", news);
        store.addBookmark("Home", "https://home.example/", "");
    }

    private BookmarkFragment open() {
        return Pages.open(shell, 2);
    }

    /** Hands the addresses the bookmarks asked the browser to open to it. */
    private void deliver() {
        // Drains every activity the app asked to start and redelivers each to Shell as a new
        // intent, standing in for the system routing links back; stops when the queue returns
        // null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            controller.newIntent(intent);
        }
        idle();
    }

    private Fragment top() {
        // Reads the container without idling, so callers idle first.
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private static List<String> rows(BookmarkFragment page) {
        return Pages.rows(page.recyclerView);
    }

    private static View row(BookmarkFragment page, String title) {
        return Pages.row(page.recyclerView, title);
    }

    private static String summary(View row) {
        TextView view = row.findViewById(ListItemView.SUMMARY_ID);
        // Returns null when the summary is hidden, which is how the view-mode test tells the modes
        // apart.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void longPress(BookmarkFragment page, String title, int item) {
        row(page, title).performLongClick();
        tap(shell.getString(item));
    }

    private void menu(BookmarkFragment page, int item) {
        // id00b3 opens the overflow menu; the entry is then tapped by its text.
        page.actionBar.findViewById(R.id.id00b3).performClick();
        tap(shell.getString(item));
    }

    private void action(BookmarkFragment page, int id) {
        page.actionBar.findViewById(id).performClick();
        idle();
    }

    /** Types into the fields of the sheet shown on top and saves it. */
    private void fillAndSave(String... texts) {
        // Fills the sheet's fields in order; fewer texts than fields leave the later ones as they
        // are, which is how edits change only the title.
        View sheet = top().getView();
        for (int i = 0; i < texts.length; i++) {
            Pages.fields(sheet).get(i).setText(texts[i]);
        }
        find(sheet, shell.getString(R.string.str002e)).performClick();
        idle();
    }

    @Test
    public void mainMenuOpensTheBookmarksAndFoldersOpenAndClose() {
        BookmarkFragment page = open();
        assertEquals(List.of("News", "Home"), rows(page));
        row(page, "News").performClick();
        idle();
        // Inside a folder the first row is the ".." entry that leads back up.
        assertEquals(List.of("..", "Paper"), rows(page));
        // Back leaves the folder but keeps the bookmark page.
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(List.of("News", "Home"), rows(page));
    }

    @Test
    public void mainMenuSevenAddsThePageThenEditsItsBookmark() {
        shell.loadUrl("https://page.example/");
        Pages.open(shell, 7);
        assertTrue(top() instanceof BookmarkEditSheet);
        fillAndSave("Page");
        assertEquals("Page", store.findByUrl("https://page.example/").getTitle());
        // Opening the same entry again for the loaded address shows the stored bookmark's title,
        // so it edits rather than adds.
        Pages.open(shell, 7);
        assertEquals("Page", Pages.fields(top().getView()).get(0).getText().toString());
    }

    @Test
    public void theScreenComesBackAtTheFolderAndSearchItLeft() throws Exception {
        BookmarkFragment page = open();
        row(page, "News").performClick();
        idle();
        // The page is popped and reopened, and comes back inside News.
        shell.getSupportFragmentManager().popBackStack();
        idle();
        page = open();
        assertEquals(List.of("..", "Paper"), rows(page));

        page.searchField.setText("pap");
        // Real time passes before idling; rows are read only after the search has applied.
        Thread.sleep(300);
        idle();
        shell.getSupportFragmentManager().popBackStack();
        idle();
        page = open();
        assertEquals("pap", page.searchField.getText().toString());
        assertEquals(List.of("Paper"), rows(page));
    }

    @Test
    public void aFolderLinkOpensTheBookmarksAtTheFolder() {
        // Loading a folder link opens the bookmark page directly at that folder.
        shell.loadUrl(FolderLinks.create(news, "News"));
        idle();
        assertEquals(List.of("..", "Paper"), rows((BookmarkFragment) top()));
    }

    @Test
    public void bookmarksOpenHereInANewTabOrBehind() {
        BookmarkFragment page = open();
        // This long-press entry opens Home in a new tab and leaves the bookmark page on top.
        longPress(page, "Home", R.string.str0025);
        deliver();
        assertEquals(List.of("https://home.example/"), shell.tabs);
        assertTrue(top() == page);
        row(page, "Home").performClick();
        deliver();
        assertEquals("https://home.example/", shadowOf(shell.webView).getLastLoadedUrl());
        // A plain click loads into the current WebView and closes the bookmark page.
        assertNull(top());

        page = open();
        // Long-pressing a folder with this entry opens its bookmark, Paper, in a tab that becomes
        // current.
        longPress(page, "News", R.string.str0026);
        deliver();
        assertEquals("https://paper.example/", shell.tabs.get(shell.currentTab));
    }

    @Test
    public void selectedRowsOpenMoveAndDelete() {
        BookmarkFragment page = open();
        // id00b0 starts selection; a click then selects the row, and id00b5 opens the selection in
        // tabs.
        action(page, R.id.id00b0);
        row(page, "Home").performClick();
        action(page, R.id.id00b5);
        deliver();
        assertEquals(List.of("https://home.example/"), shell.tabs);

        page = open();
        action(page, R.id.id00b0);
        row(page, "Home").performClick();
        // id00b4 moves the selection; the target is picked from the RecyclerView on the page on
        // top.
        action(page, R.id.id00b4);
        RecyclerView picker = find(top().getView(), RecyclerView.class);
        Pages.row(picker, "News").performClick();
        idle();
        // Home leaves the top level once moved into News.
        assertEquals(List.of("News"), rows(page));
        assertEquals(news, store.findByUrl("https://home.example/").getFolderId());

        action(page, R.id.id00b0);
        action(page, R.id.id00b6);
        // id00b6 followed by id00af and an OK confirmation leaves no rows and no bookmarks.
        action(page, R.id.id00af);
        tap(shell.getString(android.R.string.ok));
        assertEquals(List.of(), rows(page));
        assertTrue(store.getBookmarks().isEmpty());
    }

    @Test
    public void bookmarksAndFoldersAreAddedAndEdited() {
        BookmarkFragment page = open();
        menu(page, R.string.str0000);
        // Mail is newest, so it lands ahead of Home but still after the folder.
        fillAndSave("Mail", "https://mail.example/");
        assertEquals(List.of("News", "Mail", "Home"), rows(page));
        longPress(page, "Mail", R.string.str0018);
        fillAndSave("Post");
        assertEquals("Post", store.findByUrl("https://mail.example/").getTitle());

        menu(page, R.string.str0212);
        // The new folder Work goes ahead of News, being the newer folder.
        fillAndSave("Work");
        assertEquals(List.of("Work", "News", "Post", "Home"), rows(page));
        longPress(page, "Work", R.string.str0018);
        fillAndSave("Jobs");
        assertEquals(List.of("Jobs", "News", "Post", "Home"), rows(page));
    }

    @Test
    public void aNewFolderMadeWhilePickingIsShown() {
        BookmarkFragment page = open();
        // Opens an empty bookmark sheet with no folder, then goes through its folder row to the
        // folder picker.
        page.openBookmarkSheet(null, "");
        idle();
        find(top().getView(), shell.getString(R.string.str0008) + ": "
                + shell.getString(R.string.str0007)).performClick();
        idle();
        find(top().getView(), shell.getString(R.string.str0212)).performClick();
        idle();
        // The new-folder dialog's only EditText takes the name before OK.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Later");
        tap(shell.getString(android.R.string.ok));
        // Creating the folder returns to the sheet rather than closing it.
        assertTrue(top() instanceof BookmarkEditSheet);
        shell.getSupportFragmentManager().popBackStack();
        idle();
        assertEquals(List.of("Later", "News", "Home"), rows(page));
    }

    @Test
    public void menusDeleteCopyShareAndAddShortcuts() {
        BookmarkFragment page = open();
        longPress(page, "Home", R.string.str000e);
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        // This entry copies the URL as the clipboard's first item.
        assertEquals("https://home.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(page, "Home", R.string.str0032);
        Intent share = shadowOf(shell).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent carries the URL as EXTRA_TEXT.
        assertEquals("https://home.example/",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        longPress(page, "News", R.string.str0002);
        assertEquals(shell.getString(R.string.str0048), ShadowToast.getTextOfLatestToast());
        // Pinning a folder makes a shortcut whose data is the same link FolderLinks builds for it.
        assertEquals(FolderLinks.create(news, "News"), shell.getSystemService(ShortcutManager.class)
                .getPinnedShortcuts().get(0).getIntent().getDataString());

        longPress(page, "Home", R.string.str0013);
        tap(shell.getString(android.R.string.ok));
        longPress(page, "News", R.string.str0013);
        tap(shell.getString(android.R.string.ok));
        assertEquals(List.of(), rows(page));
        // Deleting News also removed Paper, so both stores end empty.
        assertTrue(store.getBookmarks().isEmpty() && store.getFolders().isEmpty());
    }

    @Test
    public void sortOrderAndViewModeChangeTheList() {
        store.addBookmark("Atlas", "https://atlas.example/", "");
        BookmarkFragment page = open();
        // Default order puts the newer Atlas ahead of Home.
        assertEquals(List.of("News", "Atlas", "Home"), rows(page));
        menu(page, R.string.str02f1);
        tap(shell.getString(R.string.str02ef));
        // The str02ef sort puts Home, added earlier, ahead of Atlas.
        assertEquals(List.of("News", "Home", "Atlas"), rows(page));
        assertEquals("https://home.example/", summary(row(page, "Home")));
        menu(page, R.string.str02da);
        assertNull(summary(row(page, "Home")));
        // The str02da mode hides the URL summary and stores view type 1.
        assertEquals(1, page.folderViewModel.getViewType());
    }

    @Test
    public void aDraggedRowKeepsItsPlace() {
        store.addBookmark("Atlas", "https://atlas.example/", "");
        BookmarkFragment page = open();
        action(page, R.id.id00b0);
        // Holders only exist once the list is laid out, so positions 1 (Atlas) and 2 (Home) can be
        // fetched.
        Pages.layout(page.recyclerView);
        BookmarkFragment.ItemDragCallback drag = page.new ItemDragCallback();
        RecyclerView.ViewHolder atlas = page.recyclerView.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder home = page.recyclerView.findViewHolderForAdapterPosition(2);
        drag.onSelectedChanged(atlas, ItemTouchHelper.ACTION_STATE_DRAG);
        // Dropping Atlas onto Home is accepted; releasing the drag with the idle state stores the
        // new order.
        assertTrue(drag.onMove(page.recyclerView, atlas, home));
        drag.onMoved(page.recyclerView, atlas, 1, home, 2, 0, 0);
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        // A bookmark may not move onto the folder row at position 0.
        assertFalse(drag.onMove(page.recyclerView, home, page.recyclerView.findViewHolderForAdapterPosition(0)));
        page.folderViewModel.reload();
        // The stored order survives a reload: Home now before Atlas.
        assertEquals(List.of("News", "Home", "Atlas"), rows(page));
    }

    @Test
    public void bookmarksGoToAFileAndComeBack() throws Exception {
        BookmarkFragment page = open();
        File file = File.createTempFile("bookmarks", ".html");
        menu(page, R.string.str0148);
        // The file picker is skipped by handing the waiting request a result that points at the
        // temp file.
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The file is written off the main thread, so the test polls until a toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(shell.getString(R.string.str0085), ShadowToast.getTextOfLatestToast());

        menu(page, R.string.str01a1);
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits on the count, not the toast, because the export toast is still the latest; four
        // means the two read bookmarks were added beside the two kept ones.
        waitFor(() -> store.getBookmarks().size() == 4);
        idle();
        assertEquals(shell.getString(R.string.str0086, 2), ShadowToast.getTextOfLatestToast());
        // Import adds copies rather than merging, so News and Home each appear twice.
        assertEquals(List.of("News", "News", "Home", "Home"), rows(page));
    }
}
