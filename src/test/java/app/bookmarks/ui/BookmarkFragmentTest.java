package app.bookmarks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.browser.common.util.FolderLinks;
import app.browser.data.model.BookmarkItem;
import app.browser.inject.FileRepositoryProvider;
import app.browser.sheet.BookmarkEditSheet;
import app.main.data.bookmarks.BookmarkRepository;
import kit.base.ui.cache.StateCache;
import lib.core.ui.list.ListItemView;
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
        StateCache.store().remove("BOOKMARK_CACHE");
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        store = FileRepositoryProvider.getBookmarks();
        news = store.addFolder("News", "");
        store.addBookmark("Paper", "https://paper.example/", news);
        store.addBookmark("Home", "https://home.example/", "");
    }

    private BookmarkFragment open() {
        shell.onMenuResult(2, 1);
        idle();
        return (BookmarkFragment) top();
    }

    /** Hands the addresses the bookmarks asked the browser to open to it. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            controller.newIntent(intent);
        }
        idle();
    }

    private Fragment top() {
        return shell.getSupportFragmentManager().findFragmentById(Shell.PAGE_CONTAINER);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private static List<String> rows(BookmarkFragment page) {
        layout(page.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            titles.add(text(page.recyclerView.getChildAt(i), ListItemView.TITLE_ID));
        }
        return titles;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static View row(BookmarkFragment page, String title) {
        return page.recyclerView.getChildAt(rows(page).indexOf(title));
    }

    /** Taps the item or button with this text in the dialog shown last. */
    private static void tap(String label) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        layout(root);
        AdapterView<?> list = (AdapterView<?>) findType(root, AdapterView.class);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (find(item, label) != null) {
                list.performItemClick(item, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        find(root, label).performClick();
        idle();
    }

    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void longPress(BookmarkFragment page, String title, String item) {
        row(page, title).performLongClick();
        tap(item);
    }

    private void menu(BookmarkFragment page, String item) {
        page.actionBar.findActionView(R.id.id00b3).performClick();
        tap(item);
    }

    @Test
    public void mainMenuOpensTheBookmarksAndFoldersOpenAndClose() {
        BookmarkFragment page = open();
        assertEquals(List.of("News", "Home"), rows(page));
        row(page, "News").performClick();
        idle();
        assertEquals(List.of("..", "Paper"), rows(page));
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(List.of("News", "Home"), rows(page));
    }

    @Test
    public void theScreenComesBackAtTheFolderAndSearchItLeft() throws Exception {
        BookmarkFragment page = open();
        row(page, "News").performClick();
        idle();
        shell.getSupportFragmentManager().popBackStack();
        idle();
        assertEquals(List.of("..", "Paper"), rows(open()));

        page = (BookmarkFragment) top();
        page.searchField.setText("pap");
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
        shell.loadUrl(FolderLinks.create(news, "News"));
        idle();
        assertEquals(List.of("..", "Paper"), rows((BookmarkFragment) top()));
    }

    @Test
    public void bookmarksOpenHereInANewTabOrBehind() {
        BookmarkFragment page = open();
        longPress(page, "Home", shell.getString(R.string.str0025));
        deliver();
        assertEquals(List.of("https://home.example/"), shell.tabs);
        assertTrue(top() == page);
        row(page, "Home").performClick();
        deliver();
        assertEquals("https://home.example/", shadowOf(shell.webView).getLastLoadedUrl());
        assertTrue(top() == null);

        page = open();
        longPress(page, "News", shell.getString(R.string.str0026));
        deliver();
        assertEquals("https://paper.example/", shell.tabs.get(shell.currentTab));
    }

    @Test
    public void selectedRowsOpenMoveAndDelete() {
        BookmarkFragment page = open();
        page.actionBar.findActionView(R.id.id00b0).performClick();
        row(page, "Home").performClick();
        page.actionBar.findActionView(R.id.id00b5).performClick();
        deliver();
        assertEquals(List.of("https://home.example/"), shell.tabs);

        page = open();
        page.actionBar.findActionView(R.id.id00b0).performClick();
        row(page, "Home").performClick();
        page.actionBar.findActionView(R.id.id00b4).performClick();
        idle();
        RecyclerView picker = list(top().getView());
        layout(picker);
        picker.getChildAt(1).performClick();
        idle();
        assertEquals(List.of("News"), rows(page));
        assertEquals(news, store.findByUrl("https://home.example/").getFolderId());

        page.actionBar.findActionView(R.id.id00b0).performClick();
        page.actionBar.findActionView(R.id.id00b6).performClick();
        page.actionBar.findActionView(R.id.id00af).performClick();
        tap(shell.getString(android.R.string.ok));
        assertEquals(List.of(), rows(page));
        assertTrue(store.getBookmarks().isEmpty());
    }

    /** Types into the fields of the sheet shown on top and saves it. */
    private void fillAndSave(String... texts) {
        View sheet = top().getView();
        List<EditText> fields = new ArrayList<>();
        collect(sheet, fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        find(sheet, shell.getString(R.string.str002e)).performClick();
        idle();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void bookmarksAndFoldersAreAddedAndEdited() {
        BookmarkFragment page = open();
        menu(page, shell.getString(R.string.str0000));
        fillAndSave("Mail", "https://mail.example/");
        assertEquals(List.of("News", "Mail", "Home"), rows(page));
        longPress(page, "Mail", shell.getString(R.string.str0018));
        fillAndSave("Post");
        assertEquals("Post", store.findByUrl("https://mail.example/").getTitle());

        menu(page, shell.getString(R.string.str0212));
        fillAndSave("Work");
        assertEquals(List.of("Work", "News", "Post", "Home"), rows(page));
        longPress(page, "Work", shell.getString(R.string.str0018));
        fillAndSave("Jobs");
        assertEquals(List.of("Jobs", "News", "Post", "Home"), rows(page));
    }

    @Test
    public void aNewFolderMadeWhilePickingIsShown() {
        BookmarkFragment page = open();
        page.openFolderDialog(null, "");
        idle();
        find(top().getView(), shell.getString(R.string.str0008) + ": "
                + shell.getString(R.string.str0007)).performClick();
        idle();
        find(top().getView(), shell.getString(R.string.str0212)).performClick();
        idle();
        ((EditText) findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class))
                .setText("Later");
        tap(shell.getString(android.R.string.ok));
        assertTrue(top() instanceof BookmarkEditSheet);
        shell.getSupportFragmentManager().popBackStack();
        idle();
        assertEquals(List.of("Later", "News", "Home"), rows(page));
    }

    @Test
    public void menusDeleteCopyShareAndAddShortcuts() {
        BookmarkFragment page = open();
        longPress(page, "Home", shell.getString(R.string.str000e));
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://home.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(page, "Home", shell.getString(R.string.str0032));
        Intent share = shadowOf(shell).getNextStartedActivity();
        assertEquals("https://home.example/",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        longPress(page, "News", shell.getString(R.string.str0002));
        assertEquals(shell.getString(R.string.str0048), ShadowToast.getTextOfLatestToast());
        assertEquals(FolderLinks.create(news, "News"), shell.getSystemService(ShortcutManager.class)
                .getPinnedShortcuts().get(0).getIntent().getDataString());

        longPress(page, "Home", shell.getString(R.string.str0013));
        tap(shell.getString(android.R.string.ok));
        longPress(page, "News", shell.getString(R.string.str0013));
        tap(shell.getString(android.R.string.ok));
        assertEquals(List.of(), rows(page));
        assertTrue(store.getBookmarks().isEmpty() && store.getFolders().isEmpty());
    }

    @Test
    public void sortOrderAndViewModeChangeTheList() {
        store.addBookmark("Atlas", "https://atlas.example/", "");
        BookmarkFragment page = open();
        assertEquals(List.of("News", "Atlas", "Home"), rows(page));
        menu(page, shell.getString(R.string.str02f1));
        tap(shell.getString(R.string.str02ef));
        assertEquals(List.of("News", "Home", "Atlas"), rows(page));
        assertEquals("https://home.example/", text(row(page, "Home"), ListItemView.SUMMARY_ID));
        menu(page, shell.getString(R.string.str02da));
        assertEquals(null, text(row(page, "Home"), ListItemView.SUMMARY_ID));
        assertEquals(1, page.folderViewModel.getViewType());
    }

    @Test
    public void aDraggedRowKeepsItsPlace() {
        store.addBookmark("Atlas", "https://atlas.example/", "");
        BookmarkFragment page = open();
        page.actionBar.findActionView(R.id.id00b0).performClick();
        layout(page.recyclerView);
        BookmarkFragment.ItemDragCallback drag = page.new ItemDragCallback();
        RecyclerView.ViewHolder atlas = page.recyclerView.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder home = page.recyclerView.findViewHolderForAdapterPosition(2);
        drag.onSelectedChanged(atlas, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(drag.onMove(page.recyclerView, atlas, home));
        drag.onMoved(page.recyclerView, atlas, 1, home, 2, 0, 0);
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        assertFalse(drag.onMove(page.recyclerView, home, page.recyclerView.findViewHolderForAdapterPosition(0)));
        page.folderViewModel.reload();
        assertEquals(List.of("News", "Home", "Atlas"), rows(page));
    }

    @Test
    public void bookmarksGoToAFileAndComeBack() throws Exception {
        BookmarkFragment page = open();
        File file = File.createTempFile("bookmarks", ".html");
        menu(page, shell.getString(R.string.str0148));
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(shell.getString(R.string.str0085), ShadowToast.getTextOfLatestToast());

        menu(page, shell.getString(R.string.str01a1));
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> store.getBookmarks().size() == 4);
        assertEquals(shell.getString(R.string.str0086, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("News", "News", "Home", "Home"), rows(page));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    private static RecyclerView list(View view) {
        return (RecyclerView) findType(view, RecyclerView.class);
    }
}
